/*
 * Common contract for the cores, which process whole blocks on their own, and for the modes, which
 * wrap a core and carry chaining state across calls. Callers key through an init, call encrypt or
 * decrypt any number of times, and end a message with the final variants.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

/**
 * A block cipher in a mode of operation, as the ciphers use it. A block core (one block cipher on its own)
 * is used through the same interface, as the electronic code book of its cipher.
 */
interface BlockMode
{
	void init(Key key) throws InvalidKeyException;

	/**
	 * Initializes with a key and an IV; a mode without IV ignores it.
	 */
	default void init(Key key, IvParameterSpec iv) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		// The IV is dropped, so a mode that needs one must override this.
		init(key);
	}

	void encrypt(byte[] in, int inOffset, int length, byte[] out, int outOffset) throws IllegalBlockSizeException;

	void decrypt(byte[] in, int inOffset, int length, byte[] out, int outOffset) throws IllegalBlockSizeException;

	/**
	 * Encrypts the last part of a message, which may end in a partial block where the mode allows it.
	 */
	default void encryptFinal(byte[] in, int inOffset, int length, byte[] out, int outOffset)
			throws IllegalBlockSizeException
	{
		// Unless overridden this is plain encrypt, so the last part must still meet the mode's own
		// length rule.
		encrypt(in, inOffset, length, out, outOffset);
	}

	default void decryptFinal(byte[] in, int inOffset, int length, byte[] out, int outOffset)
			throws IllegalBlockSizeException
	{
		decrypt(in, inOffset, length, out, outOffset);
	}

	/**
	 * The block size of the underlying block cipher, in bytes.
	 */
	int getBlockSize();
}
