/*
 * check reads the key through getKeyBytes, so init must come first.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

/**
 * The block core of AES, with its key-length checks.
 */
final class KeyLengthChecker extends CipherCore implements AESVariant
{
	KeyLengthChecker()
	{
		super("AES", 16);
	}

	/**
	 * Refuses the key given at init unless it has an AES key length.
	 */
	void check() throws InvalidKeyException
	{
		int length = getKeyBytes().length;
		if (!isValidLength(length))
			throw new InvalidKeyException("Invalid AES key length: " + length + " bytes");
	}

	/**
	 * True only for 16, 24 or 32; a 20-byte key gives false.
	 */
	static boolean isValidLength(int length)
	{
		for (int size : AES_KEYSIZES)
			if (size == length)
				return true;
		return false;
	}
}
