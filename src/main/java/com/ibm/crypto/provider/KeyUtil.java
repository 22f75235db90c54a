/*
 * Works out key sizes in bits for several key families and checks Diffie-Hellman public values
 * before they are used. A static initializer builds a five-entry string table that supplies the
 * secret-key format name and the exception messages. getKeySize first asks a key implementing
 * Length for its size, then falls back to inspecting the key type. Both validate overloads reject
 * null and send Diffie-Hellman public keys or specs to one shared range check on Y. trimZeroes
 * strips leading zero bytes from an array.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

public final class KeyUtil {
    /**
     * Filled once by the static initializer: index 3 is matched against a secret key's format,
     * indices 4 and 2 are null-argument messages, and indices 0 and 1 are the two range-check
     * messages.
     */
    private static final String[] strings;

    /** string initialization
     */
    static {
        // A small state machine makes five passes. State -1 writes index 0, then states 0, 1, 2
        // and 3 write indices 1 through 4 in turn.
        String[] strs = new String[5];
        String[] target = strs;
        int index = 0;
        String encoded = "";
        int state = -1;
        while (true) {
            char[] chars = encoded.toCharArray();
            int len = chars.length;
            for (int n = 0; len > n; n++) {
                char ch = chars[n];
                int key;
                // The XOR key cycles every five characters through 108, 124, 22, 27, 69; for
                // example, position 7 gives 7 % 5 = 2, so key 22.
                switch (n % 5) {
                    case 0:
                        key = 108;
                        break;
                    case 1:
                        key = 124;
                        break;
                    case 2:
                        key = 22;
                        break;
                    case 3:
                        key = 27;
                        break;
                    default:
                        key = 69;
                        break;
                }
                chars[n] = (char) (ch ^ key);
            }
            String str = new String(chars).intern();
            switch (state) {
                case 0:
                    target[index] = str;
                    target = strs;
                    index = 2;
                    encoded = "";
                    state = 1;
                    continue;
                case 1:
                    target[index] = str;
                    target = strs;
                    index = 3;
                    encoded = "";
                    state = 2;
                    continue;
                case 2:
                    target[index] = str;
                    target = strs;
                    index = 4;
                    encoded = "";
                    state = 3;
                    continue;
                case 3:
                    target[index] = str;
                    // The table is published only after all five entries are written, so readers
                    // never see a partly filled array.
                    strings = strs;
                    break;
                default:
                    target[index] = str;
                    target = strs;
                    index = 1;
                    encoded = "";
                    state = 0;
                    continue;
            }
            // Only state 3 reaches this break; every other state continues to the next pass.
            break;
        }
    }

    /**
     * Returns the size in bits, or -1 when no rule below applies.
     */
    public static final int getKeySize(Key key) {
        int size = -1;

        // A thrown UnsupportedOperationException or a negative length falls through to the
        // type-based rules.
        if (key instanceof Length) {
            try {
                Length ruler = (Length) key;
                size = ruler.length();
            } catch (UnsupportedOperationException x) {
                // we'll have to try harder
            }
            if (size >= 0) {
                return size;
            }
        }

        if (key instanceof SecretKey) {
            SecretKey sk = (SecretKey) key;
            String format = sk.getFormat();
            // Only keys whose format equals strings[3] are sized, by raw length: a 16-byte
            // encoding gives 16 * 8 = 128 bits.
            if (strings[3].equals(format)) {
                if (sk.getEncoded() != null) {
                    size = sk.getEncoded().length * 8;
                }
            }
        } else if (key instanceof RSAKey) {
            RSAKey pubk = (RSAKey) key;
            try {
                // A 2048-bit modulus gives 2048; an UnsupportedOperationException leaves the
                // result at -1.
                size = pubk.getModulus().bitLength();
            } catch (UnsupportedOperationException x) {}
        } else if (key instanceof ECKey) {
            // EC keys are sized by the bit length of the order in their curve parameters.
            size = ((ECKey) key).getParams().getOrder().bitLength();
        } else if (key instanceof DSAKey) {
            size = ((DSAKey) key).getParams().getP().bitLength();
        } else if (key instanceof DHKey) {
            size = ((DHKey) key).getParams().getP().bitLength();
        }

        return size;
    }

    /**
     * Non-null keys other than Diffie-Hellman public keys return without any check.
     */
    public static final void validate(Key key) throws InvalidKeyException {
        if (key == null) throw new NullPointerException(strings[4]);
        if (key instanceof javax.crypto.interfaces.DHPublicKey) {
            checkDhPublicKey((javax.crypto.interfaces.DHPublicKey) key);
        }
    }

    public static final void validate(KeySpec keySpec) throws InvalidKeyException {
        if (keySpec == null) throw new NullPointerException(strings[2]);
        if (keySpec instanceof DHPublicKeySpec) {
            checkDhPublicKeySpec((DHPublicKeySpec) keySpec);
        }
    }

    private static void checkDhPublicKey(javax.crypto.interfaces.DHPublicKey dhPub) throws InvalidKeyException {
        DHParameterSpec spec = dhPub.getParams();
        checkDhParams(spec.getP(), spec.getG(), dhPub.getY());
    }

    private static void checkDhPublicKeySpec(DHPublicKeySpec dhPubSpec) throws InvalidKeyException {
        checkDhParams(dhPubSpec.getP(), dhPubSpec.getG(), dhPubSpec.getY());
    }

    /**
     * Accepts only 1 < y < p - 1. With p = 23, y = 1 fails with strings[0], y = 22 fails with
     * strings[1], and y from 2 to 21 passes.
     */
    private static void checkDhParams(BigInteger p, BigInteger g, BigInteger y) throws InvalidKeyException {
        BigInteger ONE = BigInteger.ONE;
        BigInteger p_minus_1 = p.subtract(BigInteger.ONE);

        if (y.compareTo(ONE) <= 0) {
            throw new InvalidKeyException(strings[0]);
        }
        if (y.compareTo(p_minus_1) >= 0) {
            throw new InvalidKeyException(strings[1]);
        }
    }

    public static byte[] trimZeroes(byte[] b) {
        int i;
        // The scan stops at the last byte, so at least one byte always remains: {0,0,5} gives {5}
        // and {0,0,0} gives {0}.
        for (i = 0; i < b.length - 1; i++) {
            if (b[i] != 0) {
                break;
            }
        }

        // When there is no leading zero, or the array is empty, the same array is returned rather
        // than a copy.
        if (i == 0) return b;

        byte[] b2 = new byte[b.length - i];
        System.arraycopy(b, i, b2, 0, b2.length);
        return b2;
    }

}
