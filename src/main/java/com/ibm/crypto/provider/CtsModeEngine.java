/*
 * Relies on the inherited CBC register: the blocks before the last two go through plain CBC, then
 * the last two are built by hand, so only the final calls differ from CBC.
 */
package com.ibm.crypto.provider;

import javax.crypto.IllegalBlockSizeException;

/**
 * Cipher text stealing: CBC whose last block may be partial. The last two ciphertext blocks are swapped
 * and the second of them cut to the length of the last plaintext block (CBC-CS3), so the ciphertext is as
 * long as the plaintext. The message must be at least one block long.
 */
final class CtsModeEngine extends CbcMode
{
	CtsModeEngine()
	{
	}

	CtsModeEngine(BlockMode cipher)
	{
		setCipher(cipher);
	}

	@Override
	public void encryptFinal(byte[] in, int inOffset, int length, byte[] out, int outOffset)
			throws IllegalBlockSizeException
	{
		int size = getBlockSize();
		// At most one block is plain CBC, which takes zero or one whole block and refuses a
		// shorter one.
		if (length <= size)
		{
			encrypt(in, inOffset, length, out, outOffset);
			return;
		}
		// Example: 20 bytes with 16-byte blocks gives tail 4 and head 0; 32 bytes gives tail 16,
		// so a full last block is still swapped.
		int tail = length - (length - 1) / size * size;	// 1..size bytes in the last block
		int head = length - tail - size;				// blocks before the last two
		encrypt(in, inOffset, head, out, outOffset);
		byte[] last = new byte[size];
		System.arraycopy(in, inOffset + head + size, last, 0, tail);
		byte[] previous = new byte[size];
		encrypt(in, inOffset + head, size, previous, 0);
		// The zero-padded last block is chained to previous, which is now in the register, and is
		// written first; previous follows, cut to tail bytes.
		encrypt(last, 0, size, out, outOffset + head);
		System.arraycopy(previous, 0, out, outOffset + head + size, tail);
	}

	@Override
	public void decryptFinal(byte[] in, int inOffset, int length, byte[] out, int outOffset)
			throws IllegalBlockSizeException
	{
		int size = getBlockSize();
		if (length <= size)
		{
			decrypt(in, inOffset, length, out, outOffset);
			return;
		}
		int tail = length - (length - 1) / size * size;
		int head = length - tail - size;
		decrypt(in, inOffset, head, out, outOffset);
		byte[] mixed = new byte[size];
		cipher.decrypt(in, inOffset + head, size, mixed, 0);	// the next to last ciphertext XOR the last plaintext
		byte[] previous = mixed.clone();
		// Beyond tail the last plaintext was zero, so mixed already holds the next-to-last
		// ciphertext there, and overlaying the tail bytes rebuilds that whole block.
		System.arraycopy(in, inOffset + head + size, previous, 0, tail);
		byte[] plain = new byte[size + tail];
		decrypt(previous, 0, size, plain, 0);
		for (int i = 0; i < tail; i++)
			plain[size + i] = (byte) (mixed[i] ^ previous[i]);
		System.arraycopy(plain, 0, out, outOffset + head, plain.length);
	}
}
