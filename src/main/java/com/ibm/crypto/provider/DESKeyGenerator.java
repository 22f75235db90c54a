/*
 * Generates random 8-byte DES keys. The engineInit overloads only store a SecureRandom: the
 * keysize form accepts only 56, and the parameter-spec form always throws. When no SecureRandom
 * was given, engineGenerateKey looks one up by the name in stringTable[0], or falls back to the
 * default constructor. Each candidate key gets its parity bits fixed and is redrawn while it is
 * weak. adjustParity is package-visible and is also applied by DESedeKey to each of its 8-byte
 * blocks.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.DESKeySpec;

/**
 * This class generates DES keys.
 */
public final class DESKeyGenerator extends KeyGeneratorSpi {

    /**
     * Null until engineInit sets it; once engineGenerateKey fills it, that same instance serves
     * every later key.
     */
    private SecureRandom random = null;


    public DESKeyGenerator() {

       if (!IBMJCE.isAllowed (getClass())) {
       throw new SecurityException (stringTable[2]);
       }

    }


    /**
     * Initializes this key generator.
     */
    protected void engineInit(SecureRandom random)
    {
	this.random = random;
    }


    /**
     * Initializes this key generator with some key-generation parameters.
     */
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidAlgorithmParameterException
    {
	throw new InvalidAlgorithmParameterException(stringTable[3]);
    }


    /**
     * Initializes this key generator.
     */
    protected void engineInit(int keysize, SecureRandom random)
    {
	// 56 is the effective DES length: 64 bits minus the 8 parity bits.
	if (keysize != 56)
	    throw new InvalidParameterException(stringTable[1]);
	engineInit(random);
    }


    /**
     * Generates a DES key.
     */
    protected SecretKey engineGenerateKey()
    {
	DESKey key = null;
	if (random == null) {
	    try {
		random = SecureRandom.getInstance(stringTable[0]);
	    } catch (NoSuchAlgorithmException nsae) {
		random = new SecureRandom();
	    }
	}
        try {
	    byte[] rawkey = new byte[8];
	    // Parity is set before the weak-key test because DESKeySpec.isWeak compares against
	    // parity-adjusted patterns; the draw repeats until the test passes.
	    do {
		random.nextBytes (rawkey);
		adjustParity (rawkey, 0);
	    } while (DESKeySpec.isWeak(rawkey, 0));
	    // If DESKey throws InvalidKeyException, the catch ignores it and null is returned.
	    key = new DESKey(rawkey);
        } catch (InvalidKeyException ike) {
	}
	return key;
    }


    /**
     * Adjusts the parity bit for a DES key.
     * The DES parity bits are a byte's LSBs.
     */
    static void adjustParity (byte[] key, int offset)
    {
	// A null array is ignored, but an array shorter than offset + 8 throws
	// ArrayIndexOutOfBoundsException.
	if (key==null) return;
	for (int i=0; i < 8; i++) {
	    int b = key[offset] & 0xFE;
	    // The low bit is set so each byte has an odd number of one bits; & binds before ^. For
	    // example, 0x06 gives b = 0x06, bitCount 2, (2 & 1) ^ 1 = 1, so 0x07; 0x03 gives b = 0x02,
	    // bitCount 1, result 0x02.
	    key[offset++] = (byte)(b | (Integer.bitCount(b) & 1 ^ 1));
	}
    }


    private static final String[] stringTable = decryptStrings();

    /**
     * Builds the four-entry table with the same per-index XOR over five repeating values; off
     * moves from -1 to 2, and the fourth pass returns.
     */
    private static String[] decryptStrings() {
        String in = "";
        String out[] = new String[4];
        int    off = -1;
        int    fld = 0;
        int    i;
        int    rlen;
        char[] chars;

        do {
          chars = in.toCharArray();
          rlen = chars.length;

          for (i = 0;  rlen > i;  i++) {
            switch (i % 5) {
            case 0:
              chars[i] ^= 12;
              break;

            case 1:
              chars[i] ^= 121;
              break;

            case 2:
              chars[i] ^= 46;
              break;

            case 3:
              chars[i] ^= 47;
              break;

            default:
              chars[i] ^= 120;
              break;
            }
          }

          in = new String(chars).intern();

          switch (off) {
          case -1:
            out[fld] = in;
            off = 0;
            fld = 1;
            in = "";
            break;

          case 0:
            out[fld] = in;
            fld = 2;
            in = "";
            off = 1;
            break;

          case 1:
            out[fld] = in;
            fld = 3;
            in = "";
            off = 2;
            break;

          case 2:
            out[fld] = in;
            return (out);
          }
        } while (true);
      }

}
