/*
 * Builds PCBC on top of CbcMode by calling its encrypt and decrypt one block at a time. Between
 * blocks it XORs that block's plaintext into the register that CBC left behind. Both directions
 * must go block by block, since each block's chaining value depends on the plaintext of the block
 * before.
 */
package com.ibm.crypto.provider;

import javax.crypto.IllegalBlockSizeException;

/**
 * Propagating cipher block chaining: each plaintext block is XORed with the previous plaintext and
 * ciphertext blocks (the IV for the first) before it is encrypted. It runs CBC a block at a time and then
 * XORs the plaintext block into the register, which so holds the XOR of both.
 */
final class PcbcMode extends CbcMode
{
	PcbcMode(BlockMode cipher)
	{
		setCipher(cipher);
	}

	@Override
	public void encrypt(byte[] in, int inOffset, int length, byte[] out, int outOffset) throws IllegalBlockSizeException
	{
		int size = getBlockSize();
		checkWholeBlocks(length);
		byte[] plain = new byte[size];
		for (int done = 0; done < length; done += size)
		{
			// Keeps a copy of the plaintext block, because out may be the same array as in and
			// super.encrypt writes the ciphertext there.
			System.arraycopy(in, inOffset + done, plain, 0, size);
			super.encrypt(plain, 0, size, out, outOffset + done);
			for (int i = 0; i < size; i++)
				register[i] ^= plain[i];
		}
	}

	@Override
	public void decrypt(byte[] in, int inOffset, int length, byte[] out, int outOffset) throws IllegalBlockSizeException
	{
		int size = getBlockSize();
		checkWholeBlocks(length);
		for (int done = 0; done < length; done += size)
		{
			super.decrypt(in, inOffset + done, size, out, outOffset + done);
			// out now holds this block's plaintext, which is XORed into the ciphertext already in
			// the register.
			for (int i = 0; i < size; i++)
				register[i] ^= out[outOffset + done + i];
		}
	}
}
