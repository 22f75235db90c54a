/*
 * Holds the key length and random source that the engineInit forms set and engineGenerateKey
 * reads. Subclasses supply only the algorithm name and the default length. Keys are plain random
 * bytes wrapped in a SecretKeySpec, with no further check.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The key generator that the HMAC key generators share: random secret keys of a default length that init
 * may change.
 */
abstract class SecretKeyGeneratorBase extends KeyGeneratorSpi
{
	// Data Members

	private final String algorithm;
	private int keySizeBytes;
	/**
	 * Null until an init supplies one; engineGenerateKey then makes its own.
	 */
	private SecureRandom random = null;

	/**
	 * @param algorithm the name of the keys.
	 * @param keySizeBytes the default key length, in bytes.
	 */
	protected SecretKeyGeneratorBase(String algorithm, int keySizeBytes)
	{
		this.algorithm = algorithm;
		this.keySizeBytes = keySizeBytes;
	}

	protected void engineInit(SecureRandom random)
	{
		this.random = random;
	}

	protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidAlgorithmParameterException
	{
		// Every parameter spec, even null, is refused.
		throw new InvalidAlgorithmParameterException("No parameters are taken");
	}

	/**
	 * @param keySize the key length in bits, rounded up to whole bytes.
	 */
	protected void engineInit(int keySize, SecureRandom random)
	{
		if (keySize <= 0)
			throw new InvalidParameterException("The key size must be positive");
		// Bits round up to whole bytes: 100 gives (100 + 7) / 8 = 13, and 128 gives 16.
		this.keySizeBytes = (keySize + 7) / 8;
		// The random passed here may be null, in which case generation falls back on a new
		// SecureRandom.
		engineInit(random);
	}

	protected SecretKey engineGenerateKey()
	{
		if (random == null)
			random = new SecureRandom();
		byte[] key = new byte[keySizeBytes];
		random.nextBytes(key);
		return new SecretKeySpec(key, algorithm);
	}
}
