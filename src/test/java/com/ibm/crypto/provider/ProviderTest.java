/*
 * Checks the IBMJCE provider as a whole: its name and service table, its class-origin check
 * (IBMJCE.isAllowed), MD5 digests, default key lengths of several generators, and the DESede key
 * factory. Every test uses one shared provider instance and reaches services through it, never
 * through global registration.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Provider;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.junit.jupiter.api.Test;

class ProviderTest
{
	static final Provider PROVIDER = new IBMJCE();

	@Test
	void everyRegisteredServiceNamesALoadableClass() throws Exception
	{
		assertEquals("IBMJCE", PROVIDER.getName());
		assertNotNull(PROVIDER.getService("MessageDigest", "MD5"));
		// Every registered class name must load through the provider's own class loader and pass
		// isAllowed, so a misspelled or foreign class in the table fails here.
		for (Provider.Service service : PROVIDER.getServices())
		{
			// not initialized: some classes stop at class load on a hidden string
			Class<?> c = Class.forName(service.getClassName(), false, IBMJCE.class.getClassLoader());
			assertTrue(IBMJCE.isAllowed(c), service.getClassName());
		}
	}

	@Test
	void selfCheckRefusesClassesFromAnotherCodeSource()
	{
		// MD5old stands for the provider's own classes. This test class and a JDK class come from
		// elsewhere and must be refused.
		assertTrue(IBMJCE.isAllowed(MD5old.class));
		assertFalse(IBMJCE.isAllowed(ProviderTest.class));
		assertFalse(IBMJCE.isAllowed(String.class));
	}

	@Test
	void md5GivesTheKnownDigestAcrossBlocks() throws Exception
	{
		MessageDigest md = MessageDigest.getInstance("MD5", PROVIDER);
		assertEquals("900150983cd24fb0d6963f7d28e17f72",
				HexFormat.of().formatHex(md.digest("abc".getBytes(StandardCharsets.US_ASCII))));
		// 80 bytes split 30 and 50: the second update crosses the 64-byte block boundary, so the
		// buffering of the partial block is exercised.
		String text = "1234567890".repeat(8);
		md.update(text.substring(0, 30).getBytes(StandardCharsets.US_ASCII));
		md.update(text.substring(30).getBytes(StandardCharsets.US_ASCII));
		assertEquals("57edf4a22be3c955ac49da2e2107b67a", HexFormat.of().formatHex(md.digest()));
	}

	@Test
	void md5CountsTheLengthOfMoreThanFourGibibytes() throws Exception
	{
		MessageDigest md = MessageDigest.getInstance("MD5", PROVIDER);
		// 4097 MiB of zeros, past the 32-bit byte count; the digest is the JDK's for the same bytes
		byte[] mebibyte = new byte[1 << 20];
		// 4097 × 2^20 bytes is 2^32 + 2^20, one mebibyte past the point where a 32-bit byte count
		// wraps. A digest that kept only 32 bits of length would encode the wrong total.
		for (int i = 0; i < 4097; i++)
			md.update(mebibyte);
		assertEquals("bb5f534251d9b95ad40b14d16f88f709", HexFormat.of().formatHex(md.digest()));
	}

	@Test
	void keyGeneratorsGiveKeysOfTheirLength() throws Exception
	{
		// A DESede key is 24 bytes, three 8-byte DES keys.
		byte[] desede = KeyGenerator.getInstance("DESede", PROVIDER).generateKey().getEncoded();
		assertEquals(24, desede.length);
		// three keys by default, not two
		assertFalse(Arrays.equals(desede, 0, 8, desede, 16, 24));
		// These defaults are in bytes: HmacMD2 gives 16, while HmacMD5 and HmacSHA1 give 64.
		assertEquals(16, KeyGenerator.getInstance("HmacMD2", PROVIDER).generateKey().getEncoded().length);
		assertEquals(64, KeyGenerator.getInstance("HmacMD5", PROVIDER).generateKey().getEncoded().length);
		KeyGenerator sha1 = KeyGenerator.getInstance("HmacSHA1", PROVIDER);
		assertEquals(64, sha1.generateKey().getEncoded().length);
		// init takes bits, so 160 gives a 20-byte key.
		sha1.init(160);
		assertEquals(20, sha1.generateKey().getEncoded().length);
	}

	@Test
	void desedeKeyFactoryMakesTheKeyOfTheSpec() throws Exception
	{
		// odd parity in every byte, so that parity adjustment leaves the key as it is
		byte[] raw = HexFormat.of().parseHex("0123456789abcdeffedcba987654321089abcdef01234567");
		SecretKey key = SecretKeyFactory.getInstance("DESede", PROVIDER).generateSecret(new DESedeKeySpec(raw));
		assertArrayEquals(raw, key.getEncoded());
	}
}
