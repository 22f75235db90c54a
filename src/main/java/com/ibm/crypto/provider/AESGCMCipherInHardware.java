/*
 * Provides a one-shot AES-GCM CipherSpi whose encryption, decryption, tag and AAD handling are
 * delegated to an AESGCMCryptInHardware engine. Callers first pick an engineInit overload, which
 * records the direction, settles a GCMParameterSpec in the parameters field and initialises the
 * engine. They may then add AAD, and must finish with engineDoFinal, since both engineUpdate
 * overloads throw. The parameters field links the steps: output sizing and tag extraction read its
 * tag length, and every encryption overwrites it with the tag length and IV the engine reports.
 */
package com.ibm.crypto.provider;

import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;

public class AESGCMCipherInHardware extends CipherSpi implements AESVariant, GCMConstants {
    
    /**
     * The engine is created once in the constructor and reinitialised by each engineInit. It keeps
     * the key, IV, AAD and tag between calls.
     */
    private AESGCMCryptInHardware crypt = null;
    /**
     * Set true only by DECRYPT_MODE or UNWRAP_MODE. Any other mode value, known or not, clears it.
     */
    private boolean decrypt = false;
    /**
     * Stored GCM parameters. They give the tag length to engineDoFinal and engineGetOutputSize,
     * and engineGetParameters returns this object.
     */
    private AlgorithmParameters parameters;
    
    public AESGCMCipherInHardware() {
        super();
        // A SecurityException is thrown when the isAllowed check rejects this class, before any
        // engine exists.
        if (! IBMJCE.isAllowed(getClass())) throw new SecurityException(strings[4]);
        crypt = new AESGCMCryptInHardware();
    }
    
    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException, AEADBadTagException{
        byte[] output = null;
        try {
            GCMParameterSpec parameterSpec = parameters.getParameterSpec(GCMParameterSpec.class);
            // The size follows from the tag length in bits. With a 96-bit tag, 40 plaintext bytes
            // need 40 + 12 = 52 bytes, and 52 ciphertext bytes give 40.
            if (!decrypt) output = new byte[inputLen + (parameterSpec.getTLen() / 8)];
            else output = new byte[inputLen - (parameterSpec.getTLen() / 8)];
            // Uses the buffer-writing overload. ShortBufferException and parameter errors are
            // rethrown as IllegalBlockSizeException to fit this overload's declared exceptions.
            engineDoFinal(input, inputOffset, inputLen, output, 0);
        } catch (InvalidParameterSpecException e) {
            throw new IllegalBlockSizeException(e.getMessage());
        } catch (ShortBufferException e) {
            throw new IllegalBlockSizeException(e.getMessage());
        }
        
        return output;
    }
    
    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws ShortBufferException,
            IllegalBlockSizeException, BadPaddingException, AEADBadTagException {
        int written;
        if (!decrypt) {
            crypt.encryptFinal(input, inputOffset, inputLen, output, outputOffset);
            // Ciphertext is followed by the tag, so the count is inputLen plus the tag length.
            written = inputLen + crypt.getTag().length;
            // Replaces the parameters with the tag length and IV the engine reports, so later
            // engineGetParameters calls see them.
            GCMParameterSpec spec = new GCMParameterSpec(crypt.getTag().length * 8, crypt.getIV());
            // Raises ShortBufferException when the room after outputOffset is less than ciphertext
            // plus tag.
            if ((output.length - outputOffset) < (inputLen + crypt.getTag().length)) throw new ShortBufferException(strings[7]);
            try {
                // strings[2] is the algorithm name passed to AlgorithmParameters. Lookup or init
                // failures are turned into RuntimeException.
                parameters = AlgorithmParameters.getInstance(strings[2]);
                parameters.init(spec);
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e.getMessage());
            } catch (InvalidParameterSpecException e) {
                throw new RuntimeException(e.getMessage());
            }
        } else {
            try {
                // Decryption reads the tag length from the stored parameters, so an earlier init
                // must have supplied or generated a spec.
                GCMParameterSpec parameterSpec = parameters.getParameterSpec(GCMParameterSpec.class);
                
                //Copy the trailing tag out of the input
                byte[] tag = new byte[parameterSpec.getTLen() / 8];
                // The tag occupies the final tLen/8 bytes. At inputOffset 8 with inputLen 52 and a
                // 96-bit tag, the copy starts at 8 + 52 - 12 = 48.
                System.arraycopy(input, inputOffset + inputLen - (parameterSpec.getTLen() / 8), tag, 0, tag.length);
                
                //Hand the tag to the crypt engine before decrypting
                crypt.setTag(tag);
                // The input is passed on whole, tag included. The result counts only the bytes
                // ahead of the tag.
                crypt.decryptFinal(input, inputOffset, inputLen, output, outputOffset);
                written = inputLen - tag.length;
            } catch (InvalidParameterSpecException e) {
                throw new RuntimeException(e.getMessage());
            }
        }
        
        return written;
    }
    
    @Override
    protected int engineGetBlockSize() {
        // AES has a 16-byte block.
        return 16;
    }
    
    @Override
    protected byte[] engineGetIV() {
        // Reported by the engine rather than read from the parameters field.
        return crypt.getIV();
    }
    
    @Override
    protected int engineGetOutputSize(int inputLen) {
        //Encryption adds the tag length, decryption removes it
        try {
            // With a 128-bit tag, inputLen 20 gives 36 for encryption and 4 for decryption. If the
            // spec cannot be read, ProviderException is thrown.
            if (!decrypt) return inputLen + (parameters.getParameterSpec(GCMParameterSpec.class).getTLen() / 8);
            else return inputLen - (parameters.getParameterSpec(GCMParameterSpec.class).getTLen() / 8);
        } catch (InvalidParameterSpecException e) {
            throw new ProviderException(strings[8]);
        }
    }
    
    @Override
    protected AlgorithmParameters engineGetParameters() {
        return parameters;
    }
    
    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random)
            throws InvalidKeyException {
        // Unwrap is treated like decrypt. Wrap, encrypt and unrecognised values all mean
        // encryption.
        switch(opmode) {
        case Cipher.DECRYPT_MODE:
        case Cipher.UNWRAP_MODE:
            decrypt = true;
            break;
        case Cipher.ENCRYPT_MODE:
        case Cipher.WRAP_MODE:
        default:
            decrypt = false;
            break;
        }
        
        // A null key stops init before any IV or engine state is produced.
        if (key == null) throw new InvalidKeyException(strings[0]);
        
        // This overload never receives a spec, so it always draws a 16-byte random IV, from a new
        // SecureRandom when random is null, and uses a 128-bit tag.
        byte[] ivValue = new byte[16];
        if (random == null) random = new SecureRandom();
        random.nextBytes(ivValue);
        GCMParameterSpec spec = new GCMParameterSpec(128, ivValue);
        try {
            parameters = AlgorithmParameters.getInstance(strings[2]);
            parameters.init(spec);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
        } catch (InvalidParameterSpecException e) {
            throw new RuntimeException(e.getMessage());
        }
        try {
            crypt.init(key, spec);
        } catch (InvalidAlgorithmParameterException e) {
            //Ignored; the spec is generated above
        }
    }
    
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
            SecureRandom random) throws InvalidKeyException,
            InvalidAlgorithmParameterException {
        switch(opmode) {
        case Cipher.DECRYPT_MODE:
        case Cipher.UNWRAP_MODE:
            decrypt = true;
            break;
        case Cipher.ENCRYPT_MODE:
        case Cipher.WRAP_MODE:
        default:
            decrypt = false;
            break;
        }
        
        if (key == null) throw new InvalidKeyException(strings[0]);
        
        // A supplied spec must be a GCMParameterSpec. It is kept as AlgorithmParameters and passed
        // unchanged to the engine.
        if (params != null) {
            if (!(params instanceof GCMParameterSpec)) throw new InvalidAlgorithmParameterException(strings[1]);
            try {
                parameters = AlgorithmParameters.getInstance(strings[2]);
                parameters.init(params);
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e.getMessage());
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(e.getMessage());
            }
            
            crypt.init(key, (GCMParameterSpec)params);
        } else if (random == null) {
            // When both params and random are null, only the key is set, and the parameters field
            // is left as it was.
            crypt.initKeyOnly(key);
        } else {
            
            // A random source without a spec yields a random 16-byte IV with a 128-bit tag,
            // matching the overload that takes no spec.
            byte[] ivValue = new byte[16];
            random.nextBytes(ivValue);
            GCMParameterSpec spec = new GCMParameterSpec(128, ivValue);
            try {
                parameters = AlgorithmParameters.getInstance(strings[2]);
                parameters.init(spec);
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e.getMessage());
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(e.getMessage());
            }

            // Any InvalidAlgorithmParameterException from the engine reaches the caller from this
            // branch.
            crypt.init(key, spec);
        }
    }
    
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
            SecureRandom random) throws InvalidKeyException,
            InvalidAlgorithmParameterException {
        switch(opmode) {
        case Cipher.DECRYPT_MODE:
        case Cipher.UNWRAP_MODE:
            decrypt = true;
            break;
        case Cipher.ENCRYPT_MODE:
        case Cipher.WRAP_MODE:
        default:
            decrypt = false;
            break;
        }
        
        if (key == null) throw new InvalidKeyException(strings[0]);
        
        // Extracts a GCMParameterSpec from the AlgorithmParameters and defers to the spec
        // overload. Null params pass null on, which leads to the key-only or random-IV branch.
        GCMParameterSpec gcmPS = null;
        if (params != null) {
            try {
                gcmPS = params.getParameterSpec(GCMParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(strings[1]);
            }
        }
        
        // The called overload performs the same mode switch again, so the decrypt flag is
        // unchanged by it.
        engineInit(opmode, key, gcmPS, random);
    }
    
    /**
     * Mode and padding cannot be changed, so these setters do nothing for any argument.
     */
    @Override
    protected void engineSetMode(String mode)
            throws NoSuchAlgorithmException {
    }
    
    @Override
    protected void engineSetPadding(String padding)
            throws NoSuchPaddingException {
    }
    
    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        // No streaming: data must be handed to engineDoFinal in one call, or this exception
        // results.
        throw new ProviderException(strings[3]);
    }
    
    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws ShortBufferException {
        throw new ProviderException(strings[3]);
    }
    
    @Override
    protected void engineUpdateAAD(byte[] src, int offset, int len) {
        // A fresh array receives len bytes from offset, and only that copy goes to the engine.
        byte[] aad = new byte[len];
        System.arraycopy(src, offset, aad, 0, len);
        crypt.updateAAD(aad);
    }
    
    @Override
    protected void engineUpdateAAD(ByteBuffer src){
        // Consumes everything between the buffer's position and its limit.
        byte[] aad = new byte[src.remaining()];
        src.get(aad, 0, aad.length);
        crypt.updateAAD(aad);
    }
    
    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // Bits equal encoded bytes shifted left by three, so a 16-byte key is 128 bits. Lengths
        // KeyLengthChecker refuses cause InvalidKeyException that names the length.
        byte[] encoded = key.getEncoded();
        if (!KeyLengthChecker.isValidLength(encoded.length)) throw new InvalidKeyException(strings[5] + encoded.length + strings[6]);
        return(encoded.length << 3);
    }
    
    
    /**
     * Entries are looked up by index throughout the class and are set once when the class loads.
     */
    private static final String strings[];
    
    // Decodes the XOR-masked message table
    static {
        String encoded[] = new String[] { "", "", "", "", "", "", "", "", "" };
        String decoded[] = new String[9];
        for (int i = 0; i < decoded.length; i++)
        {
            char ac[] = encoded[i].toCharArray();
            for (int j = 0; j < ac.length; j++)
            {
                char c = ac[j];
                // Position modulo 5 picks the XOR constant: positions 0 to 3 have dedicated cases,
                // and position 4 uses the default.
                switch (j % 5)
                {
                default:
                    c = (char)(c ^ 0x74);
                    break;

                case 0: // '\0'
                    c = (char)(c ^ 0x39);
                    break;

                case 1: // '\001'
                    c = (char)(c ^ 0x12);
                    break;

                case 2: // '\002'
                    c = (char)(c ^ 0xc);
                    break;

                case 3: // '\003'
                    c = (char)(c ^ 0x28);
                    break;
                }
                ac[j] = c;
            }

            // Each entry is interned, so equal texts share one instance.
            decoded[i] = (new String(ac)).intern();
        }
        strings = decoded;
    }
    
}
