/*
 * Generates random secret keys as a KeyGeneratorSpi. The key length defaults to 64 bytes and can
 * be set in bits through engineInit(int, ...). Randomness comes from the SecureRandom the caller
 * supplies, or, when none was given, from one created on first use and then kept. Initialising
 * with a parameter spec is always refused.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final
class HmacSHA1KeyGenerator
	extends KeyGeneratorSpi
{


	private java.security.SecureRandom random = null;
	/**
	 * Length of each generated key, in bytes; engineInit(int, ...) replaces it with the requested
	 * bit count rounded up.
	 */
	private int keySizeBytes = 64; // In bytes
	private static final String[] strings;

	static
	{
		// Obfuscated literals, decoded with a repeating five-value XOR key
		String[] encoded = { "", "", "", "" };
		strings = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++)
		{
			char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++)
			{
				int key;
				switch (i % 5)
				{
					case 0:
						key = 51;
						break;
					case 1:
						key = 51;
						break;
					case 2:
						key = 65;
						break;
					case 3:
						key = 59;
						break;
					default:
						key = 125;
						break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			strings[n] = new String(chars).intern();
		}
	}

	public HmacSHA1KeyGenerator()
	{
		boolean isCallerAllowed = IBMJCE.isAllowed(getClass());

		if (!(isCallerAllowed))
		{
			throw new SecurityException(strings[2]);
		}
	}

	protected void engineInit(java.security.SecureRandom  random)
	{
		this.random = random;
	}

	protected void engineInit(AlgorithmParameterSpec  params, java.security.SecureRandom  random)throws InvalidAlgorithmParameterException
	{
		throw new InvalidAlgorithmParameterException(strings[3]);
	}

	protected void engineInit(int keysize, java.security.SecureRandom  random)
	{
		// Bits are rounded up to whole bytes, for example 100 to 13 and 256 to 32; a keysize of 0
		// gives an empty array, which SecretKeySpec rejects with IllegalArgumentException.
		this.keySizeBytes = ((keysize + 7) / 8);

		engineInit(random);
	}

	protected SecretKey engineGenerateKey()
	{
		// A null source, whether from no init or a null argument, is replaced by a SecureRandom of
		// the named algorithm, or by the default one if that algorithm is missing; the result
		// stays in the field and is reused for later keys.
		if (this.random == null) {
			try {
				this.random = java.security.SecureRandom.getInstance(strings[1]);
			} catch (NoSuchAlgorithmException nsae) {
				this.random = new java.security.SecureRandom();
			}
		}
		byte[] keyBytes = new byte[this.keySizeBytes];
		this.random.nextBytes(keyBytes);
		return new SecretKeySpec(keyBytes, strings[0]);
	}
}
