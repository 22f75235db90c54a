/*
 * Carries cryptographic failures as a KrbException, passing along with each message a class name
 * that the static initializer fixes once. One constructor takes message arguments, as Des3EType
 * does for length mismatches; the other takes a boolean flag that is handed to KrbException
 * unchanged.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

public class KrbCryptoException extends KrbException {

    /**
     * Kept fixed so serialized instances stay compatible.
     */
    private static final long serialVersionUID = 2197903121180605165L;
    private static final String className;

    public KrbCryptoException(String s, Object[] aobj) {
        super(className, s, aobj);
    }

    public KrbCryptoException(String s, boolean flag) {
        super(className, s, flag);
    }

    static {
        // Unmask the class name with a five-value rolling XOR key
        char[] ac = "".toCharArray();
        int j = 0;
        do {
            int mask;
            switch (j % 5) {
            case 0:
                mask = 50;
                break;
            case 1:
                mask = 26;
                break;
            case 2:
                mask = 57;
                break;
            case 3:
                mask = 104;
                break;
            default:
                mask = 66;
                break;
            }
            // Each char is XORed in place by index: indexes 0 and 5 share mask 50, and index 3
            // uses 104.
            ac[j] = (char) (ac[j] ^ mask);
            j++;
        } while (j < ac.length);
        // Interned, so equal results share one String instance.
        className = new String(ac).intern();
    }
}
