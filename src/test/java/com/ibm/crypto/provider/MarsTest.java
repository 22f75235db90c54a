/*
 * Checks the provider's MARS cipher: fixed known answers for 16-, 24- and 32-byte keys, round
 * trips with a generated key, and refusal of other key sizes. One Cipher instance is
 * re-initialized for each key and direction, so each init must fully replace the previous key and
 * mode.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidKeyException;
import java.security.Provider;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class MarsTest
{
	static final Provider PROVIDER = new IBMJCE();
	static final HexFormat HEX = HexFormat.of();

	// key, plaintext, ciphertext: known-answer vectors of each key length
	static final String[][] VECTORS = {
		{ "cb14a1776abbc1cdafe7243def2cea02", "f94512a9b42d034ec4792204d708a69b", "225da2cb64b73f79069f21a5e3cb8522" },
		{ "791739a58b04581a93a953a82c10411dd158860838874d95", "6761c42d3e6142d2a84fbfadb383158f",
			"f706bc0fd97e28b6f1af4e17d8755fff" },
		{ "fba167983e7aef22317ce28c02aae1a3e8e5cc3cedbea82a99dbc39ad65e7227", "1344aba4d3c44708a8a72116d4f49384",
			"458335d95ea42a9f4dccd41aecc2390d" },
	};

	@Test
	void marsGivesTheKnownAnswersBothWays() throws Exception
	{
		Cipher mars = Cipher.getInstance("MARS", PROVIDER);
		// Each vector is run both ways on the same instance, so decryption must undo exactly what
		// encryption produced.
		for (String[] v : VECTORS)
		{
			SecretKeySpec key = new SecretKeySpec(HEX.parseHex(v[0]), "MARS");
			mars.init(Cipher.ENCRYPT_MODE, key);
			assertEquals(v[2], HEX.formatHex(mars.doFinal(HEX.parseHex(v[1]))));
			mars.init(Cipher.DECRYPT_MODE, key);
			assertEquals(v[1], HEX.formatHex(mars.doFinal(HEX.parseHex(v[2]))));
		}
	}

	@Test
	void generatedKeyEncryptsSeveralBlocksAndBack() throws Exception
	{
		SecretKey key = KeyGenerator.getInstance("MARS", PROVIDER).generateKey();
		// 64 bytes is four 16-byte blocks, the block size the vectors use.
		byte[] text = new byte[64];
		for (int i = 0; i < text.length; i++)
			text[i] = (byte) i;
		Cipher mars = Cipher.getInstance("MARS", PROVIDER);
		mars.init(Cipher.ENCRYPT_MODE, key);
		// The split at 20 bytes leaves a partial block for update to hold back. Only the total is
		// checked, since the split between the two outputs depends on how the cipher buffers.
		byte[] sealed = mars.update(text, 0, 20);
		byte[] rest = mars.doFinal(text, 20, 44);
		// Output equal in length to the input shows that no padding is added to whole blocks under
		// the default transformation.
		assertEquals(64, sealed.length + rest.length);
		mars.init(Cipher.DECRYPT_MODE, key);
		byte[] all = new byte[64];
		System.arraycopy(sealed, 0, all, 0, sealed.length);
		System.arraycopy(rest, 0, all, sealed.length, rest.length);
		// Decryption gets the joined 64 bytes in one call and must restore the counting pattern
		// 0..63.
		assertArrayEquals(text, mars.doFinal(all));
	}

	@Test
	void keysMarsDoesNotTakeAreRefused() throws Exception
	{
		Cipher mars = Cipher.getInstance("MARS", PROVIDER);
		// 12, 18 and 60 bytes are none of the lengths that the vectors show working, and each must
		// fail at init, not later at doFinal.
		for (int length : new int[] { 12, 18, 60 })
			assertThrows(InvalidKeyException.class,
					() -> mars.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[length], "MARS")));
	}
}
