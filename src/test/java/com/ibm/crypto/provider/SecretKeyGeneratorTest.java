/*
 * Checks the default key lengths of the SHA-2 HMAC generators and of SEAL, how a chosen bit size
 * turns into a byte length, and which sizes init refuses. Each generator comes from the shared
 * provider instance, and a later init replaces the size set by an earlier one on the same
 * generator.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidParameterException;
import java.security.Provider;

import javax.crypto.KeyGenerator;

import org.junit.jupiter.api.Test;

class SecretKeyGeneratorTest
{
	static final Provider PROVIDER = new IBMJCE();

	@Test
	void generatorsGiveKeysOfTheirDefaultAndChosenLengths() throws Exception
	{
		String[] names = { "HmacSHA224", "HmacSHA256", "HmacSHA384", "HmacSHA512", "SEAL" };
		// The defaults are byte lengths, matched by index to the names above.
		int[] defaults = { 64, 64, 128, 128, 20 };
		for (int i = 0; i < names.length; i++)
		{
			KeyGenerator generator = KeyGenerator.getInstance(names[i], PROVIDER);
			assertEquals(defaults[i], generator.generateKey().getEncoded().length, names[i]);
		}
		KeyGenerator sha256 = KeyGenerator.getInstance("HmacSHA256", PROVIDER);
		sha256.init(256);
		assertEquals(32, sha256.generateKey().getEncoded().length);
		// The size is in bits and is rounded up to whole bytes: 100 / 8 = 12.5, so 13 bytes.
		sha256.init(100);
		assertEquals(13, sha256.generateKey().getEncoded().length);
		KeyGenerator seal = KeyGenerator.getInstance("SEAL", PROVIDER);
		// 160 is a size SEAL takes, unlike 128 below, and the key carries the algorithm name
		// "SEAL".
		seal.init(160);
		assertEquals("SEAL", seal.generateKey().getAlgorithm());
	}

	@Test
	void refusedSizesThrow() throws Exception
	{
		// Zero bits is refused by an HMAC generator, and SEAL refuses 128, so init must throw
		// InvalidParameterException for each.
		assertThrows(InvalidParameterException.class, () -> KeyGenerator.getInstance("HmacSHA512", PROVIDER).init(0));
		assertThrows(InvalidParameterException.class, () -> KeyGenerator.getInstance("SEAL", PROVIDER).init(128));
	}
}
