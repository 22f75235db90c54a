/*
 * Passes every call straight to the core, so it keeps no chaining state between calls.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.IllegalBlockSizeException;

/**
 * Electronic code book: each block on its own through the core; no IV.
 */
final class EcbMode extends FeedbackCipher
{
	EcbMode() throws NoSuchAlgorithmException
	{
	}

	/**
	 * Keys only the core: no random IV is drawn and the register stays unset, so getIV returns
	 * null after this init.
	 */
	@Override
	public void init(Key key) throws InvalidKeyException
	{
		cipher.init(key);
	}

	public void encrypt(byte[] in, int inOffset, int length, byte[] out, int outOffset) throws IllegalBlockSizeException
	{
		cipher.encrypt(in, inOffset, length, out, outOffset);
	}

	public void decrypt(byte[] in, int inOffset, int length, byte[] out, int outOffset) throws IllegalBlockSizeException
	{
		cipher.decrypt(in, inOffset, length, out, outOffset);
	}
}
