/*
 * Pads to whole blocks with bytes that each hold the pad count. On unpad it checks that the last
 * byte is a valid count and that every byte it covers carries that same value.
 */
package com.ibm.crypto.provider;

/**
 * PKCS#5 padding: n bytes of value n, 1 &lt;= n &lt;= block size.
 */
class PkcsPadding implements Padding
{
	// Data Members

	protected final int blockSize;

	/**
	 * Defaults to 8-byte blocks.
	 */
	PkcsPadding()
	{
		this(8);
	}

	PkcsPadding(int blockSize)
	{
		this.blockSize = blockSize;
	}

	public int padLength(int length)
	{
		// Always 1 to blockSize: length 13 with 8-byte blocks gives 3, and length 16 gives a full
		// block of 8.
		return blockSize - length % blockSize;
	}

	public void padWithLen(byte[] buffer, int offset, int padLength)
	{
		for (int i = 0; i < padLength; i++)
			buffer[offset + i] = (byte) padLength;
	}

	public int unpad(byte[] buffer, int offset, int length)
	{
		int n = lastByte(buffer, offset, length);
		if (n < 0)
			return -1;
		for (int i = length - n; i < length; i++)
			if (buffer[offset + i] != n)
				return -1;
		return length - n;
	}

	/**
	 * The padding length that the last byte gives, or -1 when it can't be one.
	 */
	protected int lastByte(byte[] buffer, int offset, int length)
	{
		// Padded text is never empty and is always whole blocks, so anything else is refused
		// before its last byte is read.
		if (length == 0 || length % blockSize != 0)
			return -1;
		int n = buffer[offset + length - 1] & 0xff;
		return n < 1 || n > blockSize ? -1 : n;
	}
}
