/*
 * Sets up the key generator that goes with the HMAC engine. The constructor passes the first entry
 * of its two-slot string table and the value 128 to SecretKeyGeneratorBase. It then fails with a
 * SecurityException unless IBMJCE.isAllowed accepts this class.
 */
package com.ibm.crypto.provider;

public final class HmacSHA384KeyGenerator extends SecretKeyGeneratorBase {
    private static final String[] strings;

    // Decodes the XOR-obfuscated string table.
    static {
        // Runs two passes: the first, with state -1, stores slot 0 and moves to slot 1, and the
        // second, with state 0, stores slot 1 and ends the loop; each char is XORed with a mask
        // picked by its position modulo 5.
        String[] decoded = new String[2];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int state = -1;
        while (true) {
            int current = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            for (int pos = 0; length > pos; pos++) {
                char ch = chars[pos];
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 21;
                        break;
                    case 1:
                        mask = 55;
                        break;
                    case 2:
                        mask = 31;
                        break;
                    case 3:
                        mask = 73;
                        break;
                    default:
                        mask = 12;
                        break;
                }
                chars[pos] = (char) (ch ^ mask);
            }
            String value = new String(chars).intern();
            switch (current) {
                case 0:
                    target[index] = value;
                    break;
                default:
                    target[index] = value;
                    target = decoded;
                    index = 1;
                    encoded = "";
                    state = 0;
                    continue;
            }
            break;
        }
        strings = decoded;
    }

    public HmacSHA384KeyGenerator() {
        // super has to be the first statement, so the base object is built before the permission
        // check runs, and a refused caller gets the exception carrying slot 1.
        super(strings[0], 128);
        if (IBMJCE.isAllowed(getClass()))
            return;
        throw new SecurityException(strings[1]);
    }
}
