/*
 * Generates random secret keys of 16, 24 or 32 bytes, 16 by default. Bit-size init sets the length
 * and stores the random source; engineGenerateKey picks a SecureRandom on first use if none was
 * given, then wraps fresh bytes in a SecretKeySpec named by strings[2]. Init with a parameter spec
 * is rejected.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class MarsKeyGenerator
extends KeyGeneratorSpi {
    /**
     * Stays null until init or first generation supplies one.
     */
    private java.security.SecureRandom random = null;
    /**
     * Key length in bytes, not bits.
     */
    private int keySize = 16;
    private static final String[] strings;

    public MarsKeyGenerator() {
        if (!IBMJCE.isAllowed(this.getClass())) {
            throw new SecurityException(strings[4]);
        }
    }

    @Override
    protected void engineInit(java.security.SecureRandom random) {
        this.random = random;
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, java.security.SecureRandom random) throws InvalidAlgorithmParameterException {
        // Parameter specs are never supported.
        throw new InvalidAlgorithmParameterException(strings[1]);
    }

    @Override
    protected void engineInit(int keySize, java.security.SecureRandom random) {
        // Converts bits to bytes; for example, 192 gives 24. Any other size throws and leaves the
        // state unchanged.
        if (keySize == 128 || keySize == 192 || keySize == 256) {
            this.keySize = keySize / 8;
            this.engineInit(random);
        } else {
            throw new InvalidParameterException(strings[0]);
        }
    }

    @Override
    protected SecretKey engineGenerateKey() {
        // Tries the algorithm named at strings[3], falls back to a default SecureRandom, and keeps
        // the choice for later calls.
        if (this.random == null) {
            try {
                this.random = java.security.SecureRandom.getInstance(strings[3]);
            }
            catch (NoSuchAlgorithmException e) {
                this.random = new java.security.SecureRandom();
            }
        }
        byte[] keyBytes = new byte[this.keySize];
        this.random.nextBytes(keyBytes);
        return new SecretKeySpec(keyBytes, strings[2]);
    }

    static {
        // message table, stored XOR-encoded
        String[] encoded = { "", "", "", "", "" };
        // Decodes each entry with a mask chosen by character position mod 5, as in the cipher
        // class.
        String[] decoded = new String[5];
        for (int index = 0; index < decoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0: {
                        mask = 59;
                        break;
                    }
                    case 1: {
                        mask = 59;
                        break;
                    }
                    case 2: {
                        mask = 18;
                        break;
                    }
                    case 3: {
                        mask = 118;
                        break;
                    }
                    default: {
                        mask = 103;
                    }
                }
                chars[pos] = (char)(chars[pos] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
