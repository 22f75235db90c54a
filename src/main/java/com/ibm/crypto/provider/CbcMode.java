/*
 * Chains through the inherited register, which after each call holds the last ciphertext block, so
 * consecutive calls continue one message.
 */
package com.ibm.crypto.provider;

import javax.crypto.IllegalBlockSizeException;

/**
 * Cipher block chaining: each plaintext block is XORed with the previous ciphertext block (the IV for the
 * first) before it is encrypted.
 */
class CbcMode extends FeedbackCipher
{
	/**
	 * Refuses a length that is not a whole number of blocks.
	 */
	void checkWholeBlocks(int length) throws IllegalBlockSizeException
	{
		int size = getBlockSize();
		if (length % size != 0)
			throw new IllegalBlockSizeException("Input length not a multiple of " + size + " bytes");
	}

	public void encrypt(byte[] in, int inOffset, int length, byte[] out, int outOffset) throws IllegalBlockSizeException
	{
		int size = getBlockSize();
		checkWholeBlocks(length);
		for (int done = 0; done < length; done += size)
		{
			for (int i = 0; i < size; i++)
				register[i] ^= in[inOffset + done + i];
			// Encrypting the register in place makes it both the output block and the next
			// chaining value.
			cipher.encrypt(register, 0, size, register, 0);
			System.arraycopy(register, 0, out, outOffset + done, size);
		}
	}

	public void decrypt(byte[] in, int inOffset, int length, byte[] out, int outOffset) throws IllegalBlockSizeException
	{
		int size = getBlockSize();
		checkWholeBlocks(length);
		byte[] block = new byte[size];
		for (int done = 0; done < length; done += size)
		{
			// Copied first because out may be in, and the decrypted bytes would otherwise
			// overwrite the ciphertext before it becomes the next chaining value.
			System.arraycopy(in, inOffset + done, block, 0, size);
			cipher.decrypt(block, 0, size, out, outOffset + done);
			for (int i = 0; i < size; i++)
				out[outOffset + done + i] ^= register[i];
			// The swap leaves that ciphertext as the register and reuses the old register as
			// scratch, without a copy.
			byte[] previous = register;
			register = block;
			block = previous;
		}
	}
}
