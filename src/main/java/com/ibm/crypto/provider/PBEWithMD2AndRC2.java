package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * This class implements a password-based RC2 cipher.  The password and
 * an 8-byte salt are hashed repeatedly to derive the RC2 key material;
 * bytes 8 to 15 of the derived value are used as the initialization vector.
 * The mode and padding are fixed by the underlying RC2 cipher.
 * <p>
 * @see CipherSpi
 * @see RC2
 * @see java.security.Provider
 */
public final class PBEWithMD2AndRC2 extends CipherSpi {
    protected RC2 rc2Cipher;
    protected byte[] salt;
    protected int iterationCount = 10;

    /**
     * Constructs the cipher together with its underlying RC2 cipher.
     *
     * @exception NoSuchAlgorithmException If there is a
     * problem accessing RC2.
     * @exception NoSuchPaddingException If there is a
     * problem accessing RC2.
     */
    public PBEWithMD2AndRC2() throws NoSuchAlgorithmException, 
    NoSuchPaddingException {

        // Refuse construction unless the provider accepts this class
        if (!IBMJCE.isAllowed(getClass())) {
            throw new SecurityException(strings[3]); 
        }
        rc2Cipher = new RC2(strings[2], strings[4]);
    }

    /**
     * Sets the mode of this cipher.
     *
     * @param mode the cipher mode.
     * @exception NoSuchAlgorithmException if the requested cipher mode does
     * not exist.
     */
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if ((mode != null) && !mode.equalsIgnoreCase(strings[2])) {
            throw new NoSuchAlgorithmException(strings[5] + mode);
        }
    }

    /**
     * Sets the padding mechanism of this cipher.
     *
     * @param padding the padding mechanism.
     * @exception NoSuchPaddingException if the requested padding mechanism 
     * does not exist.
     */
    protected void engineSetPadding(String padding) 
    throws NoSuchPaddingException {
        if ((padding != null) && !padding.equalsIgnoreCase(strings[4])) {
            throw new NoSuchPaddingException(strings[15] + 
            padding);
        }
    }

    /**
     * Returns the block size of the RC2 cipher.
     *
     * @return block size for the RC2 cipher.
     */
    protected int engineGetBlockSize() {
        return rc2Cipher.engineGetBlockSize();
    }

    /**
     * Returns output size.
     *
     * @param inputLen the input length.
     * @return output size for the RC2 cipher.
     */
    protected int engineGetOutputSize(int inputLen) {
        return rc2Cipher.engineGetOutputSize(inputLen);
    }

    /**
     * Returns initialization vector (IV).
     *
     * @return initialization vector (IV).
     */
    protected byte[] engineGetIV() {
        return rc2Cipher.engineGetIV();
    }

    /**
     * Returns parameter block for this cipher 
     *
     * @return parameter block for this cipher
     */
    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters params = null;
        if (salt == null) {
            return params;
        }

        PBEParameterSpec paramSpec = null;
        paramSpec = new PBEParameterSpec(salt, iterationCount);
        try {
            params = AlgorithmParameters.getInstance(strings[7],
            strings[8]);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(strings[9]);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[9]);
        }

        try {
            params.init(paramSpec); 
        } catch (InvalidParameterSpecException e) {
            throw new RuntimeException(strings[6]);
        }
        return params;
    }

    /**
     * Initializes this cipher with a key.
     *
     * @param opmode the operation mode of this cipher. 
     * @param key the secret key.
     * @param random the source of randomness.
     */
    protected void engineInit(int opmode, Key key, SecureRandom random) 
    throws InvalidKeyException{
        try {
            if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
                throw new InvalidKeyException(strings[1]);
            }
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException e) {
            // This can only be caused if a bad salt was specified
            // which will not be the case here.
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Initializes this cipher with a key and a set of algorithm
     * parameters.
     *
     * @param opmode the operation mode of this cipher.
     * @param key    the secret key.
     * @param params the algorithm parameters.
     * @param random the source of randomness.
     */
    protected void engineInit(int opmode, Key key, 
    AlgorithmParameterSpec params, SecureRandom random) 
    throws InvalidKeyException, InvalidAlgorithmParameterException {
        MessageDigest digest;
        byte hashKey[], keyAndSalt[];

        if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) &&
        params == null) {
            throw new InvalidAlgorithmParameterException(strings[1]);
        }
        try {
            if (key == null || 
            !key.getAlgorithm().toUpperCase().startsWith(strings[7])) {
                throw new InvalidKeyException(strings[11]);
            }
            if (params == null) {
                salt = new byte[8];
                random.nextBytes(salt);
            } else if (params instanceof PBEParameterSpec) {
                salt = ((PBEParameterSpec) params).getSalt();
                if (salt.length != 8) {
                    throw new InvalidAlgorithmParameterException(strings[12]);
                }
                iterationCount = ((PBEParameterSpec) params).getIterationCount();
                if (iterationCount <= 0) {
                    throw new InvalidAlgorithmParameterException(strings[12]);
                }
            } else {
                throw new InvalidAlgorithmParameterException(strings[14]); 
            }

            // Concatenate key and salt
            final byte[] keyContent = key.getEncoded();
            keyAndSalt = new byte[keyContent.length + salt.length];
            System.arraycopy(keyContent, 0, keyAndSalt, 0, keyContent.length);
            Arrays.fill(keyContent, (byte)0); // Zero out key content array
            System.arraycopy(salt, 0, keyAndSalt, keyContent.length, salt.length);

            // Create message digest object
            digest = MessageDigest.getInstance(strings[13], strings[8]);

            // Create RC2 key and iv
            hashKey = keyAndSalt;
            for(int i=0; i<iterationCount; i++) {
                digest.update(hashKey);
                hashKey = digest.digest();
            }

            // Zero out key material array
            Arrays.fill(keyAndSalt, (byte)0);

            // Extract key content
            RC2SecretKey realKey = new RC2SecretKey(Arrays.copyOf(hashKey, 8));

            // Extract IV
            IvParameterSpec realParams = new IvParameterSpec(hashKey, 8, 8);

            // Initialize RC2 cipher with RC2 key and IV
            rc2Cipher.engineInit(opmode, realKey, realParams, random);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Initializes this cipher with a key and a set of algorithm
     * parameters.
     *
     * @param opmode the operation mode of this cipher.
     * @param key    the secret key.
     * @param params the algorithm parameters.
     * @param random the source of randomness.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, 
    SecureRandom random) throws InvalidKeyException, 
    InvalidAlgorithmParameterException {
        PBEParameterSpec pbeSpec = null;

        try {
            if (params != null) {
                pbeSpec = params.getParameterSpec(PBEParameterSpec.class);
            }
            engineInit(opmode, key, pbeSpec, random);
        } catch (InvalidParameterSpecException e) {
            throw new InvalidAlgorithmParameterException(strings[0]); 
        }
    }

    /**
     * Continues multi-part encryption/decryption.
     */
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        return rc2Cipher.engineUpdate(input, inputOffset, inputLen);
    }

    /**
     * Continues multi-part encryption/decryption.
     */
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, 
    byte[] output, int outputOffset) throws ShortBufferException {
        return rc2Cipher.engineUpdate(input, inputOffset, inputLen, output, 
        outputOffset);
    }

    /**
     * Ends multi-part encryption/decryption.
     */
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException {
        return rc2Cipher.engineDoFinal(input, inputOffset, inputLen); 
    }

    /**
     * Ends multi-part encryption/decryption.
     */
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, 
    byte[] output, int outputOffset) throws ShortBufferException, 
    IllegalBlockSizeException, BadPaddingException {
        return rc2Cipher.engineDoFinal(input, inputOffset, inputLen, output, 
        outputOffset);
    }

    /**
     * Returns the key size of the given key object.
     *
     * @param key the key object.
     *
     * @return the key size of the given key object.
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException {

        // Since passwords can be any length, return 128 bits
        return 128;
    }

    /**
     * Wraps a key by encrypting its encoded form.
     */
    protected byte[] engineWrap(Key key) throws
            IllegalBlockSizeException, InvalidKeyException {

        byte[] wrappedKey = null;

        // Extract the encoded key material
        try {

            byte[] encodedKey = key.getEncoded();
            if ((encodedKey == null) || (encodedKey.length == 0)) {
                throw new InvalidKeyException(strings[10]);
            }

            // Encrypt the encoded key material and return
            wrappedKey = engineDoFinal(encodedKey, 0, encodedKey.length);
        } catch (BadPaddingException e) {
            // We should never get here because we're not decrypting 
        }

        return wrappedKey;
    }

    /**
     * Unwraps a key by decrypting it and rebuilding a key object of the
     * requested type.
     */
    protected Key engineUnwrap(byte[] wrappedKey, String algorithm,
            int wrappedKeyType) 
    throws InvalidKeyException, NoSuchAlgorithmException {

        Key returnKey = null;
        byte[] encodedKeyBytes = null;

        try {

            // Decrypt the wrappedKey into encodedKeyBytes
            encodedKeyBytes = engineDoFinal(wrappedKey, 0, wrappedKey.length);

        } catch (BadPaddingException e) {
            // Can happen if the wrapped key is not a real wrapped key at all.
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }

        switch (wrappedKeyType) {

        case Cipher.PUBLIC_KEY:
            // Construct a public key object of the appropriate type
            // from our encoded bytes and the algorithm name.
            returnKey = ConstructKeys.decodePublicKey(encodedKeyBytes,
                    algorithm);
            break;

        case Cipher.PRIVATE_KEY:
            // Construct a private key object from our encoded bytes
            // and the algorithm name.
            returnKey = ConstructKeys.decodePrivateKey(encodedKeyBytes,
                    algorithm);
            break;

        case Cipher.SECRET_KEY:
            // Construct a secret key object of the appropriate type
            // from our encoded bytes and the algorithm name.
            returnKey = ConstructKeys.makeSecretKey(encodedKeyBytes, algorithm);
            break;

        }

        // Return the key object we constructed
        return returnKey;
    }

    // Parameter strings, encrypted to conceal meaning
    private static final String[] strings;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int j = 0; j < encoded.length; j++) {
            char[] c = encoded[j].toCharArray();
            for (int i = 0; i < c.length; i++) {
                int mask;
                switch (i % 5) {
                case 0:
                    mask = 22;
                    break;
                case 1:
                    mask = 113;
                    break;
                case 2:
                    mask = 90;
                    break;
                case 3:
                    mask = 69;
                    break;
                default:
                    mask = 104;
                    break;
                }
                c[i] = (char) (c[i] ^ mask);
            }
            decoded[j] = new String(c).intern();
        }
        strings = decoded;
    }
}
