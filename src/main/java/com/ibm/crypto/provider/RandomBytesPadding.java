/*
 * Fills the padding with random bytes and puts the count in the last byte. unpad relies on that
 * count alone and checks only the whole-block length and the range, through lastByte.
 */
package com.ibm.crypto.provider;

import java.security.SecureRandom;

/**
 * ISO 10126 padding: random bytes, the last of which is the number n of padding bytes,
 * 1 &lt;= n &lt;= block size.
 */
final class RandomBytesPadding extends PkcsPadding
{
	// Data Members

	private final SecureRandom random = new SecureRandom();

	RandomBytesPadding(int blockSize)
	{
		super(blockSize);
	}

	@Override
	public void padWithLen(byte[] buffer, int offset, int padLength)
	{
		// padLength must be at least 1, as padLength() always gives; for example, 5 makes 4 random
		// bytes followed by the byte 5.
		byte[] bytes = new byte[padLength - 1];
		random.nextBytes(bytes);
		System.arraycopy(bytes, 0, buffer, offset, bytes.length);
		buffer[offset + padLength - 1] = (byte) padLength;
	}

	@Override
	public int unpad(byte[] buffer, int offset, int length)
	{
		int n = lastByte(buffer, offset, length);
		return n < 0 ? -1 : length - n;
	}
}
