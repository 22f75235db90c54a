/*
 * Key generator whose generation logic comes from SecretKeyGeneratorBase. The constructor passes
 * that base the first decoded string and the number 64, then checks isAllowed and refuses the
 * object when the check fails.
 */
package com.ibm.crypto.provider;

public final class
HmacSHA224KeyGenerator
        extends SecretKeyGeneratorBase {


    private static final String[] strings;

    static {
        // Obfuscated literals, decoded with a repeating five-value XOR key
        String[] encoded = { "", "" };
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 69;
                        break;
                    case 1:
                        key = 26;
                        break;
                    case 2:
                        key = 127;
                        break;
                    case 3:
                        key = 113;
                        break;
                    default:
                        key = 115;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            strings[n] = new String(chars).intern();
        }
    }

    public HmacSHA224KeyGenerator()
    {
        super(strings[0], 64);
        // The base constructor has already run before this check, so a refused caller gets
        // SecurityException only after base setup is done.
        boolean isCallerAllowed = IBMJCE.isAllowed(getClass());

        if (!(isCallerAllowed))
        {
            throw new SecurityException(strings[1]);
        }
    }
}
