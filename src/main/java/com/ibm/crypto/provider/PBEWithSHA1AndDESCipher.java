/*
 * Implements a password-based cipher engine that turns a password key and an 8-byte salt into a
 * DES key and IV by iterated hashing, then hands all block processing to one DESCipher made in the
 * constructor. Every engineInit overload ends in the AlgorithmParameterSpec version, which checks
 * the key, salt and iteration count, derives the key material and initializes the delegate; it
 * must run before any update or final call. Salt and iteration count are kept in fields so
 * engineGetParameters can hand them to a decrypting side. Wrap and unwrap reuse engineDoFinal, and
 * all message texts come from a static array built once at class load.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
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
 * Cipher engine to support the PBEWithSHA1AndDES Algorithm.
 */

public final class PBEWithSHA1AndDESCipher extends CipherSpi {
    /**
     * Delegate that does the real block work; it is created once and re-initialized on every
     * engineInit call.
     */
    protected DESCipher cipher;
    /**
     * Null until the first successful init, which engineGetParameters uses to tell that no
     * parameters exist yet.
     */
    protected byte[] salt;
    /**
     * Keeps its value across inits, so an init without a spec reuses 10 or whatever count an
     * earlier spec set.
     */
    protected int iterationCount = 10;
    /**
     * Sixteen message and algorithm-name texts filled by the static initializer; each index is
     * fixed to one use in the methods.
     */
    private static final String strings[];

    public PBEWithSHA1AndDESCipher() throws NoSuchAlgorithmException,
            NoSuchPaddingException {
        // Construction fails with a SecurityException unless the provider class's isAllowed check
        // accepts this class.
        if (!IBMJCE.isAllowed(getClass()))
            throw new SecurityException(strings[9]);
        // Mode and padding are fixed here from strings[7] and strings[8] and are never changed
        // afterwards.
        cipher = new DESCipher(strings[7], strings[8]);
    }

    /**
     * Accepts only null or, ignoring case, the same mode name passed to the delegate in the
     * constructor; anything else throws.
     */
    protected void engineSetMode(String s) throws NoSuchAlgorithmException {
        if (s != null && !s.equalsIgnoreCase(strings[7]))
            throw new NoSuchAlgorithmException(strings[13] + s);
        else
            return;
    }

    /**
     * Like engineSetMode, this only accepts the padding that is already set up, so a call never
     * changes the delegate.
     */
    protected void engineSetPadding(String s) throws NoSuchPaddingException {
        if (s != null && !s.equalsIgnoreCase(strings[8]))
            throw new NoSuchPaddingException(strings[10] + s);
        else
            return;
    }

    protected int engineGetBlockSize() {
        return cipher.engineGetBlockSize();
    }

    protected int engineGetOutputSize(int i) {
        return cipher.engineGetOutputSize(i);
    }

    protected byte[] engineGetIV() {
        return cipher.engineGetIV();
    }

    /**
     * Builds a fresh parameters object from the stored salt and iteration count on each call, so a
     * decrypting side can rebuild the same key and IV.
     */
    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters algorithmparameters = null;
        if (salt == null) return null;
        PBEParameterSpec pbeparameterspec = new PBEParameterSpec(salt, iterationCount);
        try {
            // Lookup failures become unchecked exceptions because this engine method cannot throw
            // checked ones.
            algorithmparameters = AlgorithmParameters.getInstance(strings[1], strings[3]);
        } catch (NoSuchAlgorithmException nosuchalgorithmexception) {
            throw new RuntimeException(strings[11]);
        } catch (NoSuchProviderException nosuchprovider) {
            throw new RuntimeException(strings[11]);
        }
        try {
            algorithmparameters.init(pbeparameterspec);
        } catch (InvalidParameterSpecException invalidparameterspecexception) {
            throw new RuntimeException(strings[12]);
        }
        return algorithmparameters;
    }

    /**
     * With no parameters the salt has to be generated, which only makes sense when encrypting or
     * wrapping, so decrypt and unwrap modes are rejected first.
     */
    protected void engineInit(int opmode, Key key, java.security.SecureRandom random)
            throws InvalidKeyException {
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
            throw new InvalidKeyException(strings[0]);
        try {
            // The null spec makes the full overload generate a random salt; a checked parameter
            // exception from there is rethrown as a RuntimeException.
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException invalidalgorithmparameterexception) {
            throw new RuntimeException(invalidalgorithmparameterexception.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec param,
            java.security.SecureRandom random) throws InvalidKeyException,
            InvalidAlgorithmParameterException {
        // Decrypting needs the salt and count used when encrypting, so a null spec is refused in
        // decrypt and unwrap modes.
        if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && param == null)
            throw new InvalidAlgorithmParameterException(strings[0]);
        try {
            // The key's algorithm name is checked only by an upper-case prefix match, so any name
            // beginning with strings[1] passes.
            if (key == null || !key.getAlgorithm().toUpperCase().startsWith(strings[1]))
                throw new InvalidKeyException(strings[6]);
            if (param == null) {
                // A null spec draws 8 new salt bytes from the caller's SecureRandom, which must
                // therefore not be null here.
                salt = new byte[8];
                random.nextBytes(salt);
            } else if (param instanceof PBEParameterSpec) {
                salt = ((PBEParameterSpec) param).getSalt();
                // The salt must be exactly 8 bytes and the count at least 1; a zero count would
                // skip hashing and leave the raw password and salt as the key.
                if (salt.length != 8) throw new InvalidAlgorithmParameterException(strings[4]);
                iterationCount = ((PBEParameterSpec) param).getIterationCount();
                if (iterationCount <= 0) throw new InvalidAlgorithmParameterException(strings[4]);
            } else {
                throw new InvalidAlgorithmParameterException(strings[5]);
            }
            byte password[] = key.getEncoded();
            // Password bytes followed by salt bytes, for example 5 + 8 = 13 bytes, form the input
            // to the first hash round.
            byte passwordAndSalt[] = new byte[password.length + salt.length];
            System.arraycopy(password, 0, passwordAndSalt, 0, password.length);
            // The encoded password copy is cleared as soon as it has been copied into the combined
            // buffer.
            Arrays.fill(password, (byte) 0);
            System.arraycopy(salt, 0, passwordAndSalt, password.length, salt.length);
            MessageDigest messagedigest = MessageDigest.getInstance(strings[2], strings[3]);
            byte digest[] = passwordAndSalt;
            // Each round hashes the previous output, so with count 2 the result is
            // H(H(password||salt)).
            for (int j = 0; j < iterationCount; j++) {
                messagedigest.update(digest);
                digest = messagedigest.digest();
            }

            // Only the combined buffer is cleared; the final digest stays in use as key and IV
            // material.
            Arrays.fill(passwordAndSalt, (byte) 0);
            DESKey deskey = new DESKey(digest);
            // The IV is digest bytes 8 to 15, so the digest must be at least 16 bytes long, or
            // IvParameterSpec throws IllegalArgumentException.
            IvParameterSpec ivparameterspec = new IvParameterSpec(digest, 8, 8);
            // The same opmode and random go to the delegate, which then fixes the direction for
            // the later update and final calls.
            cipher.engineInit(opmode, deskey, ivparameterspec, random);
        } catch (NoSuchAlgorithmException nosuchalgorithmexception) {
            throw new RuntimeException(nosuchalgorithmexception.getMessage());
        } catch (NoSuchProviderException nosuchprovider) {
            throw new RuntimeException(nosuchprovider.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
            java.security.SecureRandom random) throws InvalidKeyException,
            InvalidAlgorithmParameterException {
        PBEParameterSpec pbeparameterspec = null;
        // Null params stay a null spec, so decrypt mode is then rejected by the spec overload; a
        // params object that cannot give a PBEParameterSpec throws.
        if (params != null)
            try {
                pbeparameterspec = params
                        .getParameterSpec(PBEParameterSpec.class);
            } catch (InvalidParameterSpecException invalidparameterspec) {
                throw new InvalidAlgorithmParameterException(strings[15]);
            }
        engineInit(opmode, key, pbeparameterspec, random);
    }

    protected byte[] engineUpdate(byte input[], int inputOff, int inputLen) {
        return cipher.engineUpdate(input, inputOff, inputLen);
    }

    protected int engineUpdate(byte input[], int inputOff, int inputLen, byte output[], int outputOff)
            throws ShortBufferException {
        return cipher.engineUpdate(input, inputOff, inputLen, output, outputOff);
    }

    protected byte[] engineDoFinal(byte input[], int inputOff, int inputLen) throws IllegalBlockSizeException,
            BadPaddingException {
        return cipher.engineDoFinal(input, inputOff, inputLen);
    }

    protected int engineDoFinal(byte input[], int inputOff, int inputLen, byte output[], int outputOff)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        return cipher.engineDoFinal(input, inputOff, inputLen, output, outputOff);
    }

    /**
     * Reports a fixed 56 whatever key is passed in.
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        return 56;
    }

    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        try {
            byte encodedKey[] = key.getEncoded();
            // A key without an encoded form cannot be wrapped, so a null or empty encoding is
            // refused before any encryption.
            if (encodedKey == null || encodedKey.length == 0)
                throw new InvalidKeyException(strings[14]);
            // Wrapping is a one-shot encryption of the encoded key through engineDoFinal, so the
            // engine must have been set up for wrapping.
            return engineDoFinal(encodedKey, 0, encodedKey.length);
        } catch (BadPaddingException _ex) {
            return null;
        }
    }

    protected Key engineUnwrap(byte wrappedKey[], String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException,
            NoSuchAlgorithmException {
        Key key = null;
        byte encodedKey[];
        try {
            // Decryption or block-size failures both come out as a bare InvalidKeyException, as
            // the unwrap contract allows.
            encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException _ex) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException _ex) {
            throw new InvalidKeyException();
        }
        // A key type other than public, private or secret matches no case, and null is returned.
        switch (wrappedKeyType) {
        case Cipher.PUBLIC_KEY:
            key = ConstructKeys.decodePublicKey(encodedKey, wrappedKeyAlgorithm);
            break;

        case Cipher.PRIVATE_KEY:
            key = ConstructKeys.decodePrivateKey(encodedKey, wrappedKeyAlgorithm);
            break;

        case Cipher.SECRET_KEY:
            key = ConstructKeys.makeSecretKey(encodedKey, wrappedKeyAlgorithm);
            break;
        }
        return key;
    }

    // Decodes the XOR-masked message strings.
    static {
        // Each loop pass decodes the current string by XOR with a repeating five-value table,
        // stores it at index i, then uses j to pick the next index; j starts at -1 so the default
        // case fills index 0.
        String as[] = new String[16];
        int i = 0;
        String s = "";
        int j = -1;
        decode:
        do {
            String s1 = s;
            int k = j;
            char ac[] = s1.toCharArray();
            int l = ac.length;
            for (int i1 = 0; i1 < l; i1++) {
                int ai[] = {112, 35, 115, 96, 47};
                ac[i1] ^= ai[i1 % 5];
            }

            String s4 = new String(ac);
            switch (k) {
            default:
                as[i] = s4.intern();
                i = 1;
                s = "";
                j = 0;
                break;

            case 0:
                as[i] = s4.intern();
                i = 2;
                s = "";
                j = 1;
                break;

            case 1:
                as[i] = s4.intern();
                i = 3;
                s = "";
                j = 2;
                break;

            case 2:
                as[i] = s4.intern();
                i = 4;
                s = "";
                j = 3;
                break;

            case 3:
                as[i] = s4.intern();
                i = 5;
                s = "";
                j = 4;
                break;

            case 4:
                as[i] = s4.intern();
                i = 6;
                s = "";
                j = 5;
                break;

            case 5:
                as[i] = s4.intern();
                i = 7;
                s = "";
                j = 6;
                break;

            case 6:
                as[i] = s4.intern();
                i = 8;
                s = "";
                j = 7;
                break;

            case 7:
                as[i] = s4.intern();
                i = 9;
                s = "";
                j = 8;
                break;

            case 8:
                as[i] = s4.intern();
                i = 10;
                s = "";
                j = 9;
                break;

            case 9:
                as[i] = s4.intern();
                i = 11;
                s = "";
                j = 10;
                break;

            case 10:
                as[i] = s4.intern();
                i = 12;
                s = "";
                j = 11;
                break;

            case 11:
                as[i] = s4.intern();
                i = 13;
                s = "";
                j = 12;
                break;

            case 12:
                as[i] = s4.intern();
                i = 14;
                s = "";
                j = 13;
                break;

            case 13:
                as[i] = s4.intern();
                i = 15;
                s = "";
                j = 14;
                break;

            case 14:
                as[i] = s4.intern();
                // Case 14 stores the last entry at index 15, publishes all 16 entries, and leaves
                // the loop.
                strings = as;
                break decode;
            }
        } while (true);
    }
}
