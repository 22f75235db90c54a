package com.ibm.crypto.provider;

/**
 * A padding scheme for block ciphers.
 */
interface Padding
{
	/**
	 * The number of padding bytes to add to a text of the given length.
	 */
	int padLength(int length);

	/**
	 * Writes padLength padding bytes into buffer at offset.
	 */
	void padWithLen(byte[] buffer, int offset, int padLength);

	/**
	 * The length of the text without its padding, or -1 when the padding is wrong.
	 */
	int unpad(byte[] buffer, int offset, int length);
}
