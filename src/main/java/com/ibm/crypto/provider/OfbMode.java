/*
 * Runs output feedback over the inherited register and cipher: each pass of the loop turns the
 * register into one block of keystream, uses its first segment bytes on the text and feeds them
 * back. Because register is a field, the keystream carries on from one call to the next.
 */
package com.ibm.crypto.provider;

import javax.crypto.IllegalBlockSizeException;

/**
 * Output feedback with a feedback size of 1 to a block of bytes: the register is encrypted and the first
 * segment of the result, XORed with the text, is shifted back into the register. Encrypting and decrypting
 * are the same; the last segment may be partial.
 */
final class OfbMode extends FeedbackCipher
{
	// Data Members

	/** The feedback size, in bytes. */
	private final int segment;

	/**
	 * segment must lie between 1 and the block size; it is stored as given, unchecked.
	 */
	OfbMode(int segment)
	{
		this.segment = segment;
	}

	public void encrypt(byte[] in, int inOffset, int length, byte[] out, int outOffset) throws IllegalBlockSizeException
	{
		int size = getBlockSize();
		byte[] stream = new byte[size];
		for (int done = 0; done < length; done += segment)
		{
			// The whole register is encrypted on every pass, even though only segment bytes of the
			// result are used.
			cipher.encrypt(register, 0, size, stream, 0);
			// Stops at length, so a final partial segment uses only as many keystream bytes as
			// remain.
			for (int i = 0; i < segment && done + i < length; i++)
				out[outOffset + done + i] = (byte) (in[inOffset + done + i] ^ stream[i]);
			// Shifts the register left by one segment; when segment equals the block size nothing
			// moves and the next line replaces the whole register. Example: with block 8 and
			// segment 1, the register drops its first byte and gains stream[0] at the end.
			System.arraycopy(register, segment, register, 0, size - segment);
			System.arraycopy(stream, 0, register, size - segment, segment);
		}
	}

	public void decrypt(byte[] in, int inOffset, int length, byte[] out, int outOffset) throws IllegalBlockSizeException
	{
		encrypt(in, inOffset, length, out, outOffset);
	}
}
