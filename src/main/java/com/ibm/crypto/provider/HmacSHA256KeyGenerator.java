/*
 * Key generator that relies on SecretKeyGeneratorBase for generation. The constructor hands the
 * base the first decoded string and 64, then refuses the object when isAllowed fails.
 */
package com.ibm.crypto.provider;

public final class
HmacSHA256KeyGenerator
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
                        key = 22;
                        break;
                    case 1:
                        key = 78;
                        break;
                    case 2:
                        key = 56;
                        break;
                    case 3:
                        key = 3;
                        break;
                    default:
                        key = 121;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            strings[n] = new String(chars).intern();
        }
    }

    public HmacSHA256KeyGenerator()
    {
        super(strings[0], 64);
        // This check runs only after the base constructor, so a caller that is not allowed gets
        // SecurityException after the base has been set up.
        boolean isCallerAllowed = IBMJCE.isAllowed(getClass());

        if (!(isCallerAllowed))
        {
            throw new SecurityException(strings[1]);
        }
    }
}
