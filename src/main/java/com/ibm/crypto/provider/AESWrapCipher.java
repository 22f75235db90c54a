package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * This class implements the AES key wrap cipher.  Keys are wrapped in six
 * rounds under a default IV; keys whose length is not a multiple of 8 bytes
 * are zero-padded and wrapped under an alternative IV carrying the key length.
 * 
 * @see javax.crypto.Cipher
 * @see com.ibm.crypto.provider.ConstructKeys
 */
public final class AESWrapCipher extends CipherSpi implements com.ibm.crypto.provider.AESVariant {
    
    /**
     * Default IV used with key wrapping
     */
    private final static byte[] defaultIv = new byte[] {
            (byte)0xA6, (byte)0xA6, (byte)0xA6, (byte)0xA6,
            (byte)0xA6, (byte)0xA6, (byte)0xA6, (byte)0xA6 };       
       
    /**
     * Prefix of the alternative IV used with padded key wrapping
     */
    private final static byte[] prefix = new byte[] {  
            };
    
    /**
     * IV blocksize (2 64-bit words)
     */
    private final static int blockSize = 16;

    private int tagSize = 0;  

    /**
     * The cipher we will use internally
     */
    private BlockMode cipher = null;
    
    private KeyLengthChecker state;
    
    /**
     * Whether we are wrapping or unwrapping
     */
    private boolean decrypting = false;

    private static final String[] strings;

    static {
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        String[] s = new String[16];
        for (int index = 0; index < encoded.length; index++) {
            char[] ac = encoded[index].toCharArray();
            for (int i2 = 0; i2 < ac.length; i2++) {
                int mask;
                switch (i2 % 5) {
                    case 0:
                        mask = 56;
                        break;
                    case 1:
                        mask = 44;
                        break;
                    case 2:
                        mask = 83;
                        break;
                    case 3:
                        mask = 39;
                        break;
                    default:
                        mask = 30;
                        break;
                }
                ac[i2] = (char) (ac[i2] ^ mask);
            }
            s[index] = new String(ac).intern();
        }
        strings = s;
    }

    /**
     * Creates a new <code>AESWrapCipher</code> instance.
     */
    public AESWrapCipher() 
    {
        super();
        
        if (!IBMJCE.isAllowed(getClass())) {
            throw new SecurityException(strings[6]);
        }

        // setup 'pluggable' state
        try {
            createState();
            tagSize = 16;
            
            // build cipher instance
            EcbMode ecbMode = new EcbMode();
            ecbMode.setCipher(state);
            cipher = ecbMode;
            
        } catch (NoSuchAlgorithmException e) {
            //  This should never happen
        }
    }
    
    private void createState() {
        state = new KeyLengthChecker();
    }
    


    /**
     * Sets the security mode of the <code>AESWrapCipher</code> to the specified mode.
     *
     * @param mode the cipher mode to associate with this Cipher.
     * @exception NoSuchAlgorithmException on an invalid/unsupported cipher mode.
     */
    protected void engineSetMode(String mode) 
            throws NoSuchAlgorithmException 
    {
        if (!mode.equalsIgnoreCase(strings[11])) {
            throw new NoSuchAlgorithmException(mode + strings[5]);
        }
    }

    /**
     * Sets the padding mechanism of this cipher. Only the padding
     * embedded in the algorithm is accepted.
     *
     * @param padding the padding scheme to use
     * @exception NoSuchPaddingException on invalid/unsupported cipher padding.
     */
    protected void engineSetPadding(String padding) 
            throws NoSuchPaddingException
    {
        if (!padding.equalsIgnoreCase(strings[4])) {
            throw new NoSuchPaddingException(padding + strings[5]);
        }
    };

    /**
     * Returns the AES blocksize, in bytes
     * @return the default blocksize
     */
    protected int engineGetBlockSize() {
        return blockSize;
    }



    /**
     * Returns the output size of the wrap/unwrap, given an input size.
     * @param inLen the length of the input that the output size has to be calculated for.
     * @return the output size of the requested input size, in bytes.
     */
    protected int engineGetOutputSize(int inLen) 
    {
        int outSize;
        if (decrypting) {
            outSize = inLen - 8;
        } else {
            outSize = (inLen + 7) / 8 * 8 + 8;
        }

        // Never report a negative size
        return (outSize < 0) ? 0 : outSize;  
    }

    /**
     * Returns the intialization vector
     */
    protected byte[] engineGetIV() {
        return null;
    }

    /**
     * wrap a key to a Key.  Must have initialized w/wrap_mode
     */
    protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException {
                
        byte[] keyData = key.getEncoded();
        if ((keyData == null) || (keyData.length == 0)) {
            throw new InvalidKeyException(strings[3]);                
        }
        
        int lenUnwrapped = keyData.length;
        byte[] wrapped = new byte[lenUnwrapped + 8];
        
        // Wrap with default IV if key length == 8 (A special case)
        //
        if (keyData.length == 8) {
            System.arraycopy(defaultIv, 0, wrapped, 0, defaultIv.length);
            System.arraycopy(keyData, 0, wrapped, defaultIv.length, 8);
            cipher.encrypt(wrapped, 0, wrapped.length, wrapped, 0);
        // Wrap with an alternative IV and prefix, with padding if key length % 8 != 0
        } else if ((keyData.length % 8) != 0) {
            wrapped = wrapWithPadding(key);
        } else {
            wrapRounds(defaultIv, keyData, wrapped);
        }
        return wrapped;
    }
    
    /**
     * Wrap with an alternative IV and prefix, with padding
     * @param key
     * @return the wrapped key data
     * @throws InvalidKeyException
     * @throws IllegalBlockSizeException
     */
    private byte[] wrapWithPadding(Key key) throws InvalidKeyException, IllegalBlockSizeException {
        byte[] keyData = key.getEncoded();
        if ((keyData == null) || (keyData.length == 0)) {
            throw new InvalidKeyException(strings[3]);                
        }
        int keyLength = keyData.length;
        
        // Set up the padded alternative IV
        byte[] altIV = new byte[8];
        System.arraycopy(prefix, 0, altIV, 0, prefix.length);
        byte[] keyLengthBytes = intToBytes(keyLength);
        System.arraycopy(keyLengthBytes, 0, altIV, prefix.length, keyLengthBytes.length);
        
        // In order to calculate the size of the wrapped data,
        // first calculate the number of 64-bit data blocks required
        int blockCount = keyLength / 8;
        if ((keyLength % 8) != 0) {
            blockCount++;
        }
        
        // Plus 1 for the added alternative IV "block"
        byte[] wrapped = new byte[8 * (blockCount + 1)];
        byte[] paddedKeyData = new byte[8 * blockCount];
        // Set up the padded key data.  0-padding is added to as many
        // bytes as necessary so that the padded key data is a multiple
        // of 8 bytes (blockCount 64-bit blocks)
        Arrays.fill(paddedKeyData, (byte)0);
        System.arraycopy(keyData, 0, paddedKeyData, 0, keyData.length);
        
        /*
         * If there is only one 64-bit data block, no rounds are to be
         * performed, and
         * C[0] = ENC(K, A | P[1]),
         * where A is the alternative IV and P[1] is the single block
         * of padded key data.
         */
        if (blockCount == 1) {
            byte[] ivBlock = new byte[blockSize];
            System.arraycopy(altIV, 0, ivBlock, 0, altIV.length);
            System.arraycopy(paddedKeyData, 0, ivBlock, altIV.length, 8);
            cipher.encrypt(ivBlock, 0, ivBlock.length, wrapped, 0);
        } else {
            wrapRounds(altIV, paddedKeyData, wrapped);
        }
        
        return wrapped;
    }

    private void wrapRounds(byte[] iv, byte[] paddedKeyData, byte[] wrapped) throws IllegalBlockSizeException,
            InvalidKeyException {
        // Now that we have the (potentially padded) key data,
        // perform the rounds.
        // Set C[i]s equal to corresponding block of ciphertext, set C[0] = A.
        System.arraycopy(iv, 0, wrapped, 0, iv.length);
        System.arraycopy(paddedKeyData, 0, wrapped, iv.length, paddedKeyData.length);
        int n = paddedKeyData.length / 8;
        // buffer for full block
        byte[] buffer = new byte[blockSize];
        for (int j = 0; j < 6; j++) {
            for (int i = 1; i <= n; i++) {
                int t = (i + j * n);
                System.arraycopy(wrapped, 0, buffer, 0, iv.length);
                System.arraycopy(wrapped, i * 8, buffer, iv.length, 8);
                cipher.encrypt(buffer, 0, buffer.length, buffer, 0);
                int k = 1;
                // Write as many bytes of "t" as will fit into the IV portion
                while (t != 0) {
                    buffer[iv.length - k] ^= (byte)t;
                    t = t >>> 8;
                    k++;
                }
                // Set A = MSB_64(B)
                System.arraycopy(buffer, 0, wrapped, 0, iv.length);
                // Set R[i] = LSB_64(B)
                System.arraycopy(buffer, 8, wrapped, 8 * i, 8);
            }
        }
    }

    /**
     * Not supported by this cipher; use wrap/unwrap instead.
     * @param in array of data to be processed.
     * @param offset offset of where to begin reading input data.
     * @param length number of bytes to process.
     * @exception IllegalStateException always.
     */
    protected byte[] engineUpdate(byte[] in, int offset, int length) {
        throw new IllegalStateException(strings[0]);
    }

    /**
     * Not supported by this cipher; use wrap/unwrap instead.
     * @param in array of data to be processed.
     * @param inOffset offset of where to begin reading input data.
     * @param length number of bytes to process.
     * @param out output buffer.
     * @param outOffset offset of where to begin writing output data. 
     * @return never returns.
     * @exception IllegalStateException always.
     */
    protected int engineUpdate(byte[] in, int inOffset, int length,
                               byte[] out, int outOffset)
        throws ShortBufferException
    {
        throw new IllegalStateException(strings[0]);
    }
    
    /**
     * Not supported by this cipher; use wrap/unwrap instead.
     * @param in array of data to be processed.
     * @param inOffset offset of where to begin reading input data.
     * @param inLen number of bytes to process.
     * @exception IllegalStateException always.
     */
    protected byte[] engineDoFinal(byte[] in, int inOffset, int inLen) 
        throws IllegalBlockSizeException, BadPaddingException 
    {
        throw new IllegalStateException(strings[0]);
    }

    /**
     * Not supported by this cipher; use wrap/unwrap instead.
     * @param in array of data to be processed.
     * @param inOffset offset of where to begin reading input data.
     * @param length number of bytes to process.
     * @param out output buffer.
     * @param outOffset offset of where to begin writing output data. 
     * @return never returns.
     * @exception IllegalStateException always.
     */
    protected int engineDoFinal(byte[] in, int inOffset, int length,
                                byte[] out, int outOffset)
        throws IllegalBlockSizeException, ShortBufferException, BadPaddingException
    {
        throw new IllegalStateException(strings[0]);
    }

    /**
     * Not used for AES
     * @return null
     */
    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    /**
     * Returns the key size in bits.
     * @param key The key to set up for the wrap cipher
     * @return the key length in bits
     * @throws InvalidKeyException if the key length is not an allowed length
     */
    protected int engineGetKeySize(Key key)
            throws InvalidKeyException {
        byte[] encoded = key.getEncoded(); 
        if (!KeyLengthChecker.isValidLength( encoded.length )) {
            throw new InvalidKeyException(strings[2] + encoded.length + strings[1]);
        }
        return encoded.length * 8;
    }

    /**
     * Initialize this cipher with a key and a random source.
     *
     * @param opmode the operation permitted for this key: WRAP_MODE or UNWRAP_MODE.
     * @param key the key for this cipher operation
     * @param random the random number source for this cipher operation.
     * @exception InvalidKeyException 
     */
    protected void engineInit(int opmode, Key key, SecureRandom random) 
            throws InvalidKeyException 
    {
        if (opmode == Cipher.WRAP_MODE) {
            decrypting = false;
        } else if (opmode == Cipher.UNWRAP_MODE) {
            decrypting = true;        
        } else {
            throw new UnsupportedOperationException(strings[15]); 
        }

        // set up the key material for this [un]wrap
        cipher.init(key);
        state.check();

    }

    /**
     * Initialize this cipher with a key, algorithm params, and a random source.  Requires null AlgorithmParameterSpec 
     *
     * @param opmode the operation permitted for this key: WRAP_MODE or UNWRAP_MODE.
     * @param key the key for this cipher operation
     * @param aps AlgorithmParameterSpec to be used.  Must be null (i.e. not supported)
     * @param random the random number source for this cipher operation.
     * @exception InvalidKeyException - if the key cannot be used for the specified algorithm.
     * @exception InvalidAlgorithmParameterException - if aps is non-null
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec aps, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (aps != null) {
            throw new InvalidAlgorithmParameterException(strings[10]);
        }
        engineInit(opmode, key, random);
    }

    /**
     * Initialize this cipher with a key, algorithm params, and a random source.<br>
     * <b>AES does not use any AlgorithmParameters</b>
     * @param opmode the operation permitted for this key: WRAP_MODE or UNWRAP_MODE.
     * @param key the key for this cipher operation
     * @param ap AlgorithmParameters to be used.  MUST BE NULL FOR THIS CIPHER
     * @param random the random number source for this cipher operation
     * @exception InvalidKeyException - if the key cannot be used for the specified algorithm.
     * @exception InvalidAlgorithmParameterException - not supported.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameters ap, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (ap != null) {
            throw new InvalidAlgorithmParameterException(strings[10]);
        }
        engineInit(opmode, key, random);
    }

    /**
     * Routine for unwrapping a key from a Key.  Must have initialized with unwrap_mode
     */
    protected Key engineUnwrap(byte[] wrapped, String wrappedKeyAlgorithm, int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException {
        int wrappedLen = wrapped.length;
        if (wrappedLen < 16) {
            throw new InvalidKeyException(strings[13]);
        }
        if ((wrappedLen % 8) != 0) {
            throw new InvalidKeyException(strings[12]);
        }
        
        byte[] keyData = new byte[wrappedLen - 8];
        byte[] iv = new byte[blockSize];
        // If the wrapped length is 16, only a single block needs decrypted
        // The default IV is then checked, and if not found, padding is stripped
        if (wrappedLen == 16) {
            try {
                cipher.decrypt(wrapped, 0, wrapped.length, iv, 0);
            } catch (IllegalBlockSizeException e) {
                throw new InvalidKeyException(strings[14]);
            }
            
            byte[] wrappedIv = new byte[defaultIv.length];
            System.arraycopy(iv, 0, wrappedIv, 0, defaultIv.length);
            System.arraycopy(iv, defaultIv.length, keyData, 0, keyData.length);
            
            if (!Arrays.equals(defaultIv, wrappedIv)) {
                keyData = stripPadding(wrappedIv, keyData);
            }
        } else {
            System.arraycopy(wrapped, 0, iv, 0, defaultIv.length);
            System.arraycopy(wrapped, defaultIv.length, keyData, 0, keyData.length);
            
            int n = keyData.length / 8;
            for (int j = 5; j >= 0; j--) {
                for (int i = n; i > 0; i--) {

                    int t = i + (j * n);
                    System.arraycopy(keyData, 8 * (i - 1), iv, defaultIv.length, 8);
                    int k = 1;
                    while (t != 0) {
                        iv[defaultIv.length - k] ^= (byte)t;
                        t = t >>> 8;
                        k++;
                    }
                    try {
                        cipher.decrypt(iv, 0, iv.length, iv, 0);
                    } catch (IllegalBlockSizeException e) {
                        throw new InvalidKeyException(strings[14]);
                    }
                    System.arraycopy(iv, defaultIv.length, keyData, 8 * (i - 1), 8);
                }
            }
            byte[] wrappedIv = new byte[defaultIv.length];
            System.arraycopy(iv, 0, wrappedIv, 0, defaultIv.length);
            if (!Arrays.equals(defaultIv, wrappedIv)) {
                keyData = stripPadding(wrappedIv, keyData);
            }
        }
        return ConstructKeys.constructKey(keyData, wrappedKeyAlgorithm, wrappedKeyType);
    }

    /**
     * Checks the alternative IV and removes the zero padding from the unwrapped key data.
     * @param wrappedIv
     * @param keyData
     * @return the key data without padding
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     */
    private byte[] stripPadding(byte[] wrappedIv, byte[] keyData) throws InvalidKeyException, NoSuchAlgorithmException {
        // Check the prefix bytes of the IV
        for (int i = 0; i < prefix.length; i++) {
            if (prefix[i] != wrappedIv[i]) {
                throw new InvalidKeyException(strings[7]);
            }
        }
        int wrappedKeyLengthIndex = prefix.length;
        byte[] keyLengthBytes = new byte[4];
        System.arraycopy(wrappedIv, wrappedKeyLengthIndex, keyLengthBytes, 0, keyLengthBytes.length);
        // The key length is found after the prefix
        int keyLength = bytesToInt(keyLengthBytes);
        // Make sure that the key length is within bounds
        if ((keyLength > keyData.length) || (keyLength <= keyData.length - 8)) {
            throw new InvalidKeyException(strings[9]);
        }
        // The octets after the encoded key length should be 0
        for (int i = keyLength; i < keyData.length; i++) {
            if (keyData[i] != 0) {
                throw new InvalidKeyException(strings[8]);
            }
        }
        // Strip off the padded bytes if necessary
        byte[] keyDataTrimmed = new byte[keyLength];
        System.arraycopy(keyData, 0, keyDataTrimmed, 0, keyLength);
        keyData = keyDataTrimmed;
        return keyData;
    }
    
    /**
     * Converts an int to a string of 4 bytes
     * @param toConvert
     * @return the resulting byte array
     */
    static byte[] intToBytes(int toConvert) {
        byte[] retVal = new byte[4];
        for (int i = 0; i < 4; i++) {
            retVal[i] = (byte)((toConvert >>> ((3 - i) * 8)) & 0xFF);
        }
        return retVal;
    }
    
    /**
     * Converts a byte array to an integer.
     * Assumes that bytes is of length 4.
     * @param bytes
     * @return the converted value
     */
    static final int bytesToInt(byte[] bytes) {
        return (bytes[0] << 24) 
            + ((bytes[1] & 0xFF) << 16) 
            + ((bytes[2] & 0xFF) << 8) 
            + (bytes[3] & 0xFF);
    }
    
}
