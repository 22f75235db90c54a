package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class SealKeyGenerator extends KeyGeneratorSpi
{
    /**
     * Key size, in bits.
     */
    private int keySize = 160;

    /**
     * Source of randomness.
     */
    private SecureRandom random = null;



    /**
     * Constructor.
     */
    public SealKeyGenerator()
    {
	// Provider Guard.
	if (!IBMJCE.isAllowed(this.getClass()))
            throw new SecurityException(strings[2]);
    }



    /**
     * Initializes the key generator for a certain source of randomness.
     * This randomness is vital for security; an unpredictable generator
     * must be used, or the keys could be disclosed.
     * @param random the source of randomness.
     */
    protected void engineInit(SecureRandom random)
    {
	this.random = random;
    }



    /**
     * Algorithm parameters are not supported; this method always throws.
     * @param params the key generation parameters (not supported).
     * @param random the source of randomness.
     */
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException
    {
	throw new InvalidAlgorithmParameterException(strings[1]);
    }



    /**
     * Initializes the key generator with a key strength
     * (in number of bits) and a source of randomness.
     * This randomness is vital for security; an unpredictable generator
     * must be used, or the keys could be disclosed.
     * @param keySize the key strength.
     * @param random the source of randomness.
     */
    protected void engineInit(int keySize, SecureRandom random)
    {
	// Check the key size.
        if (keySize != 160)
            throw new InvalidParameterException(strings[0]);
	this.keySize = keySize;

	// Initialize the source of randomness.
	engineInit(random);
    }



    /**
     * Generates a secret key.
     * @return the newly generated secret key.
     */
    protected SecretKey engineGenerateKey()
    {
	// Initialize source of randomness if neither of the initialization
	// functions was called.
	if (random == null)
        {
            try
            {
                random = SecureRandom.getInstance(strings[3]);
            }
            catch (NoSuchAlgorithmException e)
            {
                random = new SecureRandom();
            }
        }

	byte[] keyMaterial = new byte[keySize / 8];
	random.nextBytes(keyMaterial);
	SecretKey key = null;
	try
        {
            key = new SealSecretKey(keyMaterial);
        }
        catch (InvalidKeyException e) {}
	return key;
    }



    // Decodes the message strings.
    private final static String[] strings = new String[4];
    static
    {
        String[] cur = strings;
        int idx = 0;
        String enc = "";
        int state = -1;
        while (true)
        {
            int prev = state;
            char[] cur_chars = enc.toCharArray();
            for (int ii=0, len = cur_chars.length; len > ii; ii++)
            {
                cur_chars[ii] = (char) (cur_chars[ii] ^ (ii%5 == 0 ? 100 : ii%5 == 1 ? 39 : ii%5 == 2 ? 25 : ii%5 == 3 ? 30 : 39));
            }
            String result = new String(cur_chars).intern();
            switch (prev)
            {
                case 0 :
                    cur[idx] = result;
                    cur = strings;
                    idx = 2;
                    enc = "";
                    state = 1;
                    continue;
                case 1 :
                    cur[idx] = result;
                    cur = strings;
                    idx = 3;
                    enc = "";
                    state = 2;
                    continue;
                case 2 :
                    cur[idx] = result;
                    break;
                default :
                    cur[idx] = result;
                    cur = strings;
                    idx = 1;
                    enc = "";
                    state = 0;
                    continue;
            }
            break;
        }
    }
}
