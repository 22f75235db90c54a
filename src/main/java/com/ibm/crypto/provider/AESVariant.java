package com.ibm.crypto.provider;

/**
 * Marks a class as an AES variant; holds the AES key sizes.
 */
interface AESVariant
{
	/** The AES key sizes in bytes, ascending. */
	int[] AES_KEYSIZES = { 16, 24, 32 };
}
