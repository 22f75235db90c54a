package com.ibm.crypto.provider;

/**
 * A key that knows its own size.
 */
interface Length
{
	/**
	 * The key size in bits.
	 */
	int length();
}
