package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements the HMAC-MD5 key generation algorithm.
 *
 * @see KeyGeneratorSpi
 */
public final class HmacMD5KeyGenerator extends KeyGeneratorSpi {
    /** The source of randomness for generating keys. */
    private SecureRandom random = null;

    /** The size in bytes of the key to be generated. */
    private int keySizeBytes = 64; 

    /**
     * Create a new HmacMD5KeyGenerator object.
     */
    public HmacMD5KeyGenerator() {
		if (!IBMJCE.isAllowed(getClass()))
			throw new SecurityException(strings[0]);
	}

    /**
     * Initialize a HmacMD5KeyGenerator object with a source of randomness.
     *
     * @param random The source of randomness for this generator.
     */
    @Override
    protected void engineInit(SecureRandom random) {
        this.random = random;
    }

    /**
     * Initialization with algorithm-specific parameters is not supported.
     *
     * @param params The parameters to use.
     * @param random The source of randomness for this generator.
     *
     * @exception InvalidAlgorithmParameterException Always thrown.
     */
    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
           throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException(strings[3]);
    }

    /**
     * Initialize a HmacMD5KeyGenerator object with a keysize and a source of 
     * randomness. 
     *
     * @param keySize The size (number of bits) of the key to be generated.
     * @param random The source of randomness for this generator.
     */
    @Override
    protected void engineInit(int keySize, SecureRandom random) {
        keySizeBytes = (keySize + 7) / 8;
        engineInit(random);
    }

    /**
     * Generate an HMAC-MD5 key.
     *
     * @return The newly-generated HMAC-MD5 key.
     */
    @Override
    protected SecretKey engineGenerateKey() {
    if(random == null)
        try {
        random = SecureRandom.getInstance(strings[2]);
        }
        catch(NoSuchAlgorithmException nosuchalgorithmexception) {
        random = new SecureRandom();
        }
        byte keyBytes[] = new byte[keySizeBytes];
    random.nextBytes(keyBytes);
    return new SecretKeySpec(keyBytes, strings[1]);
    }
	private static final String[] strings;
	static {
		String[] s = new String[4];
		s[0] = decode("");
		s[1] = decode("");
		s[2] = decode("");
		s[3] = decode("");
		strings = s;
		}

	// Reverses the XOR masking applied to the stored strings.
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 61;
					break;
				case 1:
					mask = 107;
					break;
				case 2:
					mask = 34;
					break;
				case 3:
					mask = 116;
					break;
				default:
					mask = 6;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
