/*
 * The register is the counter, so consecutive calls continue the key stream; the core only ever
 * encrypts.
 */
package com.ibm.crypto.provider;

import javax.crypto.IllegalBlockSizeException;

/**
 * Counter mode: the text is XORed with the encrypted counter, which starts at the IV and is incremented as a
 * big-endian number after each block. Encrypting and decrypting are the same; the last block may be partial.
 */
final class CtrMode extends FeedbackCipher
{
	public void encrypt(byte[] in, int inOffset, int length, byte[] out, int outOffset) throws IllegalBlockSizeException
	{
		int size = getBlockSize();
		byte[] stream = new byte[size];
		for (int done = 0; done < length; done += size)
		{
			cipher.encrypt(register, 0, size, stream, 0);
			// A partial last block uses only the first key-stream bytes; the rest are discarded.
			for (int i = 0; i < size && done + i < length; i++)
				out[outOffset + done + i] = (byte) (in[inOffset + done + i] ^ stream[i]);
			// Adds one with carry from the last byte: a counter ending 00 ff becomes 01 00, and
			// all ff bytes wrap to all zero.
			for (int i = size - 1; i >= 0 && ++register[i] == 0; i--)
				;
		}
	}

	public void decrypt(byte[] in, int inOffset, int length, byte[] out, int outOffset) throws IllegalBlockSizeException
	{
		encrypt(in, inOffset, length, out, outOffset);
	}
}
