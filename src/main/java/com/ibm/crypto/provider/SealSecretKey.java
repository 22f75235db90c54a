/*
 * Keeps a private copy of the key bytes and refuses null or keys shorter than 20 bytes. getEncoded
 * hands out a fresh copy, so callers cannot change the stored key.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

/**
 * The SEAL secret key: at least 20 bytes, of which SEAL reads the first 20.
 */
final class SealSecretKey implements SecretKey
{
	// Data Members

	static final long serialVersionUID = 1L;

	private final byte[] key;

	SealSecretKey(byte[] key) throws InvalidKeyException
	{
		if (key == null || key.length < 20)
			throw new InvalidKeyException("SEAL keys are at least 20 bytes long");
		this.key = key.clone();
	}

	public byte[] getEncoded()
	{
		return key.clone();
	}

	public String getAlgorithm()
	{
		return "SEAL";
	}

	public String getFormat()
	{
		return "RAW";
	}
}
