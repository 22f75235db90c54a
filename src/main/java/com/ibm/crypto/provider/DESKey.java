/*
 * Holds a private 8-byte copy, so later changes to the caller's array do not reach the key; for a
 * 24-byte input only bytes 0 to 7 are kept.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

/**
 * The DES key: the first 8 bytes of the given key material, parity adjusted.
 */
class DESKey implements SecretKey {

    static final long serialVersionUID = 1L;

    private byte[] key;


    /**
     * Constructs a DES key from raw key data; only its first 8 bytes are used.
     */
    DESKey (byte[] key)
    throws InvalidKeyException
    {
	if ((key==null)||(key.length<8))
	    throw new InvalidKeyException("DES key must be at least 8 bytes");
	this.key = new byte[8];
	System.arraycopy(key, 0, this.key, 0, 8);
	DESKeyGenerator.adjustParity(this.key, 0);
    }


    /**
     * Returns the key materials.
     */
    public byte[] getEncoded()
    {
	// The clone keeps callers from altering the stored bytes.
	return key.clone();
    }


    /**
     * Returns the algorithm.
     */
    public String getAlgorithm()
    {
	return "DES";
    }


    /**
     * Returns the encoding format.
     */
    public String getFormat()
    {
	return "RAW";
    }
}
