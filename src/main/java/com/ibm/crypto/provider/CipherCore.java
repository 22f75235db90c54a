/*
 * Delegates the block work to a JDK cipher that is created once, keyed by init, and re-keyed in
 * the other direction whenever a call switches between encrypt and decrypt. Subclasses only choose
 * the algorithm name and block size. init must come before any other call, since the key and the
 * JDK cipher start out null.
 */
package com.ibm.crypto.provider;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.ProviderException;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

/**
 * The block core of a cipher: whole blocks through the JDK's own ALG/ECB/NoPadding cipher. This one is DES;
 * the cores of the other ciphers extend it.
 */
class CipherCore implements BlockMode
{
	// Data Members

	private final String algorithm;
	private final int blockSize;
	private SecretKeySpec key;
	private Cipher cipher;
	private boolean encrypting;

	CipherCore()
	{
		this("DES", 8);
	}

	/**
	 * algorithm must be a name the JDK accepts in an ALG/ECB/NoPadding transformation; blockSize
	 * is in bytes.
	 */
	protected CipherCore(String algorithm, int blockSize)
	{
		this.algorithm = algorithm;
		this.blockSize = blockSize;
	}

	/**
	 * Takes the key and sets the core up for encrypting. The provider's keys name no algorithm, so only the
	 * key bytes are taken.
	 */
	public void init(Key key) throws InvalidKeyException
	{
		byte[] bytes = key.getEncoded();
		if (bytes == null || bytes.length == 0)
			throw new InvalidKeyException("Missing key bytes");
		// Tagging the bytes with the core's own algorithm lets the JDK cipher accept them whatever
		// name the given key reports.
		this.key = new SecretKeySpec(bytes, algorithm);
		setEncryptMode(true);
	}

	/**
	 * Sets the core up for the given direction.
	 */
	void setEncryptMode(boolean encrypt) throws InvalidKeyException
	{
		try
		{
			if (cipher == null)
				cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding", "SunJCE");
			cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);
			encrypting = encrypt;
		}
		catch (InvalidKeyException e)
		{
			// Caught separately so a bad key reaches the caller as InvalidKeyException instead of
			// being wrapped like the other checked failures.
			throw e;
		}
		catch (GeneralSecurityException e)
		{
			throw new ProviderException(e);
		}
	}

	public void encrypt(byte[] in, int inOffset, int length, byte[] out, int outOffset) throws IllegalBlockSizeException
	{
		crypt(true, in, inOffset, length, out, outOffset);
	}

	public void decrypt(byte[] in, int inOffset, int length, byte[] out, int outOffset) throws IllegalBlockSizeException
	{
		crypt(false, in, inOffset, length, out, outOffset);
	}

	private void crypt(boolean encrypt, byte[] in, int inOffset, int length, byte[] out, int outOffset)
			throws IllegalBlockSizeException
	{
		// Checked here because the JDK cipher without padding would otherwise buffer a partial
		// block instead of failing.
		if (length % blockSize != 0)
			throw new IllegalBlockSizeException("Input length not a multiple of " + blockSize + " bytes");
		try
		{
			if (encrypt != encrypting)
				setEncryptMode(encrypt);
			cipher.update(in, inOffset, length, out, outOffset);
		}
		catch (GeneralSecurityException e)
		{
			throw new ProviderException(e);
		}
	}

	protected byte[] getKeyBytes()
	{
		return key.getEncoded();
	}

	public int getBlockSize()
	{
		return blockSize;
	}
}
