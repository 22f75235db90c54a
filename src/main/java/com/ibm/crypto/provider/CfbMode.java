/*
 * The core only ever encrypts, in both directions, and the register carries over between calls, so
 * consecutive calls continue one stream.
 */
package com.ibm.crypto.provider;

import javax.crypto.IllegalBlockSizeException;

/**
 * Cipher feedback with a feedback size of 1 to a block of bytes: each segment of text is XORed with the
 * encrypted register, and the ciphertext segment is shifted into the register. The last segment may be
 * partial.
 */
final class CfbMode extends FeedbackCipher
{
	// Data Members

	/** The feedback size, in bytes. */
	private final int segment;

	/**
	 * segment must be 1 to the block size: 0 would never advance the loop, and a larger value
	 * would overrun the register.
	 */
	CfbMode(int segment)
	{
		this.segment = segment;
	}

	public void encrypt(byte[] in, int inOffset, int length, byte[] out, int outOffset) throws IllegalBlockSizeException
	{
		crypt(in, inOffset, length, out, outOffset, false);
	}

	public void decrypt(byte[] in, int inOffset, int length, byte[] out, int outOffset) throws IllegalBlockSizeException
	{
		crypt(in, inOffset, length, out, outOffset, true);
	}

	private void crypt(byte[] in, int inOffset, int length, byte[] out, int outOffset, boolean decrypting)
			throws IllegalBlockSizeException
	{
		int size = getBlockSize();
		byte[] stream = new byte[size];
		byte[] text = new byte[segment];
		for (int done = 0; done < length; done += segment)
		{
			int n = Math.min(segment, length - done);
			cipher.encrypt(register, 0, size, stream, 0);
			// Copied first since out may be in, and decryption still needs the ciphertext after
			// the output is written.
			System.arraycopy(in, inOffset + done, text, 0, n);
			for (int i = 0; i < n; i++)
				out[outOffset + done + i] = (byte) (text[i] ^ stream[i]);
			// Example with segment 1 and a 16-byte block: bytes 1 to 15 move to 0 to 14, and the
			// new ciphertext byte fills 15.
			System.arraycopy(register, segment, register, 0, size - segment);
			System.arraycopy(decrypting ? text : out, decrypting ? 0 : outOffset + done, register, size - segment, n);
		}
	}
}
