/*
 * A subclass receives its core through setCipher, which must come before init or getBlockSize,
 * since both use the core. init then stores the IV and copies it into the register that the
 * subclass's encrypt and decrypt advance.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.ProviderException;
import java.security.SecureRandom;

import javax.crypto.spec.IvParameterSpec;

/**
 * The base of the modes of operation: it holds the block core, the IV and the feedback register.
 */
abstract class FeedbackCipher implements BlockMode
{
	// Data Members

	/** The block core. */
	protected BlockMode cipher;

	/** The IV as given at init, restored by reset. */
	private byte[] iv;

	/** The feedback register. */
	protected byte[] register;

	void setCipher(BlockMode cipher)
	{
		this.cipher = cipher;
	}

	/**
	 * Initializes with a key and a random IV.
	 */
	public void init(Key key) throws InvalidKeyException
	{
		byte[] random = new byte[getBlockSize()];
		new SecureRandom().nextBytes(random);
		try
		{
			init(key, new IvParameterSpec(random));
		}
		catch (InvalidAlgorithmParameterException e)
		{
			// The drawn IV always has the block size, so the length check in init cannot reject it
			// here.
			throw new ProviderException(e);
		}
	}

	public void init(Key key, IvParameterSpec spec) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		byte[] given = spec.getIV();
		// Checked before the core is keyed, so a wrong IV leaves the earlier key and register in
		// place.
		if (given.length != getBlockSize())
			throw new InvalidAlgorithmParameterException("The IV must be " + getBlockSize() + " bytes long");
		cipher.init(key);
		iv = given;
		reset();
	}

	byte[] getIV()
	{
		return iv == null ? null : iv.clone();
	}

	/**
	 * Goes back to the state right after init.
	 */
	void reset()
	{
		// A copy, so the register's updates never change the stored IV.
		register = iv.clone();
	}

	public int getBlockSize()
	{
		return cipher.getBlockSize();
	}
}
