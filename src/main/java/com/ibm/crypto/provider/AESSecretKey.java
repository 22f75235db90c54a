package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

/**
 * This class implements AES keys and forms part of the AES provider.
 * Keys may contain 128 (16 byte), 192 (24 byte), or 256 (32 byte) bits of key data.
 * 
 * @see com.ibm.crypto.provider.AESWrapCipher
 */
final class AESSecretKey implements SecretKey {
    static final long serialVersionUID = 2380452537513603904L;
    
    private byte[] key = null;
    
    private static final String[] strings;

    static {
        String[] encoded = { "", "", "" };
        String[] s = new String[3];
        for (int index = 0; index < encoded.length; index++) {
            char[] ac = encoded[index].toCharArray();
            for (int k = 0; k < ac.length; k++) {
                int mask;
                switch (k % 5) {
                    case 0:
                        mask = 5;
                        break;
                    case 1:
                        mask = 36;
                        break;
                    case 2:
                        mask = 63;
                        break;
                    case 3:
                        mask = 112;
                        break;
                    default:
                        mask = 122;
                        break;
                }
                ac[k] = (char) (ac[k] ^ mask);
            }
            s[index] = new String(ac).intern();
        }
        strings = s;
    }

    /**
     * Constructor that takes in a byte array to create a SecretKey out of it.
     * @param key the array containing the key data.
     * @throws InvalidKeyException if <code>key</code> is null or not 128, 192, or 256 bits long.
     */
    public AESSecretKey(byte[] key) 
            throws InvalidKeyException 
    {
        this(key, 0);
    }

    /**
     * Constructor that takes in a byte array to create a SecretKey out of it.
     * 
     * @param keyArray the array containing the key data.
     * @param offset the offset where the key material begins.
     * @throws InvalidKeyException if the <code>key</code> is null, or is not 128,
     * 192, or 256 bits long.
     */
    public AESSecretKey(byte[] keyArray, int offset) 
            throws InvalidKeyException 
    {
        int len = (keyArray == null) ? 0 : keyArray.length - offset;

        if ((keyArray == null) ||  // For key not specified error.
            (len < 16) ||
            (len > 32) ||
            ((len % 8) != 0))
        {
            throw new InvalidKeyException(strings[0]);
        }

        this.key = new byte[len];
        System.arraycopy(keyArray, offset, this.key, 0, len);
    }

    /**
     * Returns the format used by this key to encode itself.
     * 
     * @return the name of the encoding format.
     */
    public String getFormat() {
        return strings[2];
    }

    /**
     * Returns the encoding of this key, in raw binary form.
     * A copy of the key is returned to protect the internal,
     * cleartext key.  This copy is a new array containing the
     * raw key data.
     * 
     * @return byte array containing the raw bytes which make up this key.
     */
    public byte[] getEncoded() {
            return this.key.clone();
    }

    /**
     * Returns the name of the algorithm defining this key.
     * 
     * @return the algorithm name.
     */
    public String getAlgorithm() {
            return strings[1];
    }
}
