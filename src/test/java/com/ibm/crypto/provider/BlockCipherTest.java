/*
 * Checks the provider's block ciphers and related services through the standard JCA entry points.
 * It covers bare ciphers against SunJCE output and back, refusal of bad key sizes, lengths and
 * padding, an AES key-wrap vector, DES key parity, IV parameter encodings and a PBE round trip.
 * Every test builds its inputs from bytes and fixed hex, so results repeat exactly.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.Provider;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class BlockCipherTest
{
	/**
	 * Passed to getInstance as an object, so the provider needs no registration.
	 */
	static final Provider PROVIDER = new IBMJCE();
	/**
	 * 47 bytes, not a multiple of 8 or 16, so the last block is always partial.
	 */
	static final byte[] TEXT = "Several blocks of text, and a part of one more.".getBytes(StandardCharsets.US_ASCII);
	static final HexFormat HEX = HexFormat.of();

	/**
	 * Fixed pattern i * 7 + 1, truncated to a byte: bytes(8) is 01 08 0f 16 1d 24 2b 32.
	 */
	static byte[] bytes(int n)
	{
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (i * 7 + 1);
		return b;
	}

	@Test
	void bareCiphersMatchTheJdkAndDecryptBack() throws Exception
	{
		// Each case is an algorithm and a key length in bytes; the bare name leaves mode and
		// padding to each provider's default.
		Object[][] cases = { { "AES", 16 }, { "AES", 24 }, { "AES", 32 }, { "DES", 8 }, { "DESede", 24 },
				{ "Blowfish", 16 } };
		for (Object[] c : cases)
		{
			String name = (String) c[0];
			SecretKeySpec key = new SecretKeySpec(bytes((Integer) c[1]), name);
			Cipher jdk = Cipher.getInstance(name, "SunJCE");
			jdk.init(Cipher.ENCRYPT_MODE, key);
			byte[] expected = jdk.doFinal(TEXT);

			Cipher ours = Cipher.getInstance(name, PROVIDER);
			ours.init(Cipher.ENCRYPT_MODE, key);
			ByteArrayOutputStream parts = new ByteArrayOutputStream();
			// The input goes in as pieces of 5, 20 and 22 bytes that straddle block boundaries, so
			// buffering across updates must give the one-shot result.
			parts.write(ours.update(TEXT, 0, 5));
			parts.write(ours.update(TEXT, 5, 20));
			parts.write(ours.doFinal(TEXT, 25, TEXT.length - 25));
			assertArrayEquals(expected, parts.toByteArray(), name + " " + c[1]);

			ours.init(Cipher.DECRYPT_MODE, key);
			assertArrayEquals(TEXT, ours.doFinal(expected), name + " " + c[1]);
		}
	}

	@Test
	void wrongLengthsAndPaddingAreRefused() throws Exception
	{
		Cipher aes = Cipher.getInstance("AES", PROVIDER);
		// 20 bytes is not an AES key length, so init must refuse it.
		assertThrows(InvalidKeyException.class, () -> aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes(20), "AES")));

		Cipher des = Cipher.getInstance("DES", PROVIDER);
		SecretKeySpec key = new SecretKeySpec(bytes(8), "DES");
		des.init(Cipher.ENCRYPT_MODE, key);
		byte[] sealed = des.doFinal(TEXT);
		des.init(Cipher.DECRYPT_MODE, key);
		// sealed is 48 bytes, six DES blocks; dropping one byte leaves 47, which is not a whole
		// number of blocks.
		assertThrows(IllegalBlockSizeException.class, () -> des.doFinal(sealed, 0, sealed.length - 1));
		// The same key bytes in a new object, so only the altered ciphertext can make decryption
		// fail.
		des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(bytes(8), "DES"));
		byte[] badPadding = sealed.clone();
		// Flipping one bit of the last ciphertext byte changes the last decrypted block, which the
		// test expects to fail the padding check.
		badPadding[badPadding.length - 1] ^= 1;
		assertThrows(BadPaddingException.class, () -> des.doFinal(badPadding));
	}

	@Test
	void aesWrapGivesTheRfc3394VectorAndUnwraps() throws Exception
	{
		SecretKeySpec kek = new SecretKeySpec(HEX.parseHex("009e604a6e419cd6a010ed980eea3d8a"), "AES");
		byte[] keyData = HEX.parseHex("00112233445566778899aabbccddeeff");
		Cipher wrap = Cipher.getInstance("AESWrap", PROVIDER);
		wrap.init(Cipher.WRAP_MODE, kek);
		byte[] wrapped = wrap.wrap(new SecretKeySpec(keyData, "AES"));
		// 16 bytes of key data wrap to 24 bytes, one extra 8-byte block, which is 48 hex digits.
		assertEquals("1fa68b0a8112b447aef34bd8fb5a7b829d3e862371d2cfe5", HEX.formatHex(wrapped));
		wrap.init(Cipher.UNWRAP_MODE, kek);
		Key unwrapped = wrap.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
		assertArrayEquals(keyData, unwrapped.getEncoded());
	}

	@Test
	void desKeyGeneratorAndFactoryMakeParityAdjustedKeys() throws Exception
	{
		byte[] generated = KeyGenerator.getInstance("DES", PROVIDER).generateKey().getEncoded();
		assertEquals(8, generated.length);
		for (byte b : generated)
			assertEquals(1, Integer.bitCount(b & 0xff) & 1);
		SecretKey made = SecretKeyFactory.getInstance("DES", PROVIDER).generateSecret(new DESKeySpec(bytes(8)));
		// Bytes that already have odd parity keep their value, and the rest change in the low bit:
		// 0f has four set bits and becomes 0e, and 24 has two and becomes 25.
		assertEquals("01080e161c252a32", HEX.formatHex(made.getEncoded()));
	}

	@Test
	void parametersEncodeTheirIvAndRefuseAWrongLength() throws Exception
	{
		Object[][] cases = { { "AES", 16 }, { "DES", 8 }, { "DESede", 8 } };
		for (Object[] c : cases)
		{
			int size = (Integer) c[1];
			AlgorithmParameters params = AlgorithmParameters.getInstance((String) c[0], PROVIDER);
			params.init(new IvParameterSpec(bytes(size)));
			byte[] encoded = params.getEncoded();
			// The expected encoding is an OCTET STRING: tag 04, a one-byte length equal to the IV
			// size, then the IV itself, for example 04 10 followed by 16 bytes for AES.
			assertEquals("04" + HEX.toHexDigits((byte) size) + HEX.formatHex(bytes(size)), HEX.formatHex(encoded));

			AlgorithmParameters decoded = AlgorithmParameters.getInstance((String) c[0], PROVIDER);
			decoded.init(encoded);
			assertArrayEquals(encoded, decoded.getEncoded());
			// An OCTET STRING of three bytes, an IV length that none of the algorithms accept.
			byte[] shortIv = HEX.parseHex("0403010203");
			assertThrows(IOException.class,
					() -> AlgorithmParameters.getInstance((String) c[0], PROVIDER).init(shortIv));
		}
	}

	@Test
	void pbeWithMd5AndTripleDesEncryptsAndDecrypts() throws Exception
	{
		// The password key comes from the default provider's PBE factory, not from the provider
		// under test.
		SecretKey password = SecretKeyFactory.getInstance("PBE").generateSecret(new PBEKeySpec("secret".toCharArray()));
		PBEParameterSpec spec = new PBEParameterSpec(bytes(8), 100);
		byte[] text = "sixteen byte txt".getBytes(StandardCharsets.US_ASCII);
		Cipher pbe = Cipher.getInstance("PBEWithMD5AndTripleDES", PROVIDER);
		pbe.init(Cipher.ENCRYPT_MODE, password, spec);
		byte[] sealed = pbe.doFinal(text);
		pbe.init(Cipher.DECRYPT_MODE, password, spec);
		assertArrayEquals(text, pbe.doFinal(sealed));
		// Ninety-nine iterations derive different key material, so the output must not equal the
		// text.
		pbe.init(Cipher.DECRYPT_MODE, password, new PBEParameterSpec(bytes(8), 99));
		assertFalse(Arrays.equals(text, pbe.doFinal(sealed)));
		// Zero iterations must be refused at init.
		assertThrows(InvalidAlgorithmParameterException.class,
				() -> pbe.init(Cipher.ENCRYPT_MODE, password, new PBEParameterSpec(bytes(8), 0)));
	}
}
