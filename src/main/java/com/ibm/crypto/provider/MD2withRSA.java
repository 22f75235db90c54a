/*
 * Registers an RSA digest signature by passing two decoded strings and an empty parameter array to
 * the RSADigestSignature constructor. The static block decodes each string in two steps:
 * decodeChars, then decodeString, which applies an XOR that repeats every five characters.
 */
package com.ibm.crypto.provider;

public final class MD2withRSA extends RSADigestSignature {
    private static String algorithmName;
    private static byte[] parameters;
    private static final String[] strings;

    public MD2withRSA() {
        // The static initializer has already filled strings, so index 1 goes first and index 0
        // last.
        super(strings[1], parameters, strings[0]);
    }

    static {
        // Two passes: s = -1 stores index 0, then s = 0 stores index 1 and publishes the table
        // together with algorithmName and parameters.
        String[] strs = new String[2];
        String[] victim = strs;
        int offset = 0;
        String oystr = "";
        int s = -1;
        while (true) {
            char[] ideez = decodeChars(oystr);
            String str = decodeString(ideez);
            switch (s) {
                case 0:
                    victim[offset] = str;
                    strings = strs;
                    algorithmName = decodeString(decodeChars(""));
                    parameters = new byte[] {};
                    break;
                default:
                    victim[offset] = str;
                    victim = strs;
                    offset = 1;
                    oystr = "";
                    s = 0;
                    continue;
            }
            break;
        }
    }

    private static char[] decodeChars(String s) {
        char[] result = s.toCharArray();
        // A one-character input has that character XORed with 0x5d before decodeString runs.
        if (result.length < 2) result[0] ^= 0x5d;
        return result;
    }

    private static String decodeString(char[] chars) {
        // The key cycles 115, 29, 6, 81, 93 by position modulo 5; position 6 uses key 29. The
        // array is changed in place.
        for (int i = 0, len = chars.length; len > i; i++) {
            char ch = chars[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 6;
                    break;
                case 3:
                    key = 81;
                    break;
                default:
                    key = 93;
                    break;
            }
            chars[i] = (char) (ch ^ key);
        }
        return new String(chars).intern();
    }

}
