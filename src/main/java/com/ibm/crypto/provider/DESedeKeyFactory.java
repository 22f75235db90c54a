/*
 * Converts between triple-DES secret keys and DESedeKeySpec key specifications for the JCA
 * SecretKeyFactory framework. engineGenerateSecret wraps the bytes of a DESedeKeySpec in a
 * DESedeKey. engineGetKeySpec goes the other way after checking the key's algorithm name and
 * encoding format against the strings table. engineTranslateKey returns a DESedeKey unchanged and
 * rebuilds any other matching key by chaining those two methods. Every error message comes from
 * the strings table that the static initializer fills once when the class loads.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.DESedeKeySpec;

final public class DESedeKeyFactory
extends SecretKeyFactorySpi
{

    /**
     * Construction fails with a SecurityException unless IBMJCE.isAllowed accepts this class, so
     * no instance exists without that check passing.
     */
    public DESedeKeyFactory()
    {
        super();
        if (!IBMJCE.isAllowed(getClass())) {
            throw new SecurityException(strings[5]);
        }
    }

    protected SecretKey engineGenerateSecret(KeySpec keyspec)
    throws InvalidKeySpecException
    {
        // Only DESedeKeySpec instances are accepted; a null spec also fails here, since instanceof
        // is false for null.
        if(keyspec == null || !(keyspec instanceof DESedeKeySpec))
            throw new InvalidKeySpecException(strings[0]);
        SecretKey secretkey = null;
        try {
            DESedeKeySpec desedekeyspec = (DESedeKeySpec)keyspec;
            // The new key is built from the spec's key bytes, and DESedeKey's own constructor
            // decides whether those bytes are acceptable.
            DESedeKey desedekey = new DESedeKey(desedekeyspec.getKey());
            secretkey = (SecretKey)desedekey;
        }
        catch(InvalidKeyException invalidkeyexception) { }
        return secretkey;
    }

    protected KeySpec engineGetKeySpec(SecretKey secretkey, Class keySpec)
    throws InvalidKeySpecException
    {
        try {
            // The key must report the algorithm name in strings[3] and the encoding format in
            // strings[1], ignoring case, before its encoded bytes are used.
            if(secretkey == null || !(secretkey instanceof SecretKey)
                    || !secretkey.getAlgorithm().equalsIgnoreCase(strings[3])
                    || !secretkey.getFormat().equalsIgnoreCase(strings[1]))
                throw new InvalidKeySpecException(strings[2]);
            // The requested spec class must be the class named by strings[7] or a subclass of it;
            // a null class is rejected before isAssignableFrom is called, since that call would
            // throw on null.
            Class specClass = Class.forName(strings[7]);
            if(keySpec == null || !specClass.isAssignableFrom(keySpec))
                throw new InvalidKeySpecException(strings[0]);
            // DESedeKeySpec's constructor may throw InvalidKeyException for the encoded bytes; the
            // catch below rethrows it as InvalidKeySpecException with the message strings[6].
            return new DESedeKeySpec(secretkey.getEncoded());
        }
        catch(InvalidKeyException invalidkeyexception) {
            throw new InvalidKeySpecException(strings[6]);
        }
        catch(ClassNotFoundException classnotfoundexception) {
            // If the named class cannot be loaded, the loader's message is appended to strings[8].
            throw new InvalidKeySpecException(strings[8] + classnotfoundexception.getMessage());
        }
    }

    protected SecretKey engineTranslateKey(SecretKey secretkey)
    throws InvalidKeyException
    {
        try {
            // The same algorithm and format checks as in engineGetKeySpec run first, so a key with
            // the wrong algorithm fails at once with InvalidKeyException.
            if(secretkey == null || !secretkey.getAlgorithm().equalsIgnoreCase(strings[3])
                    || !secretkey.getFormat().equalsIgnoreCase(strings[1]))
                throw new InvalidKeyException(strings[2]);
            // A DESedeKey is returned as is; any other key makes a round trip through
            // engineGetKeySpec and engineGenerateSecret, and a spec failure along the way surfaces
            // as InvalidKeyException with strings[4].
            if(secretkey instanceof DESedeKey)
                return secretkey;
            else
                return engineGenerateSecret((DESedeKeySpec)engineGetKeySpec(secretkey, javax.crypto.spec.DESedeKeySpec.class));
        }
        catch(InvalidKeySpecException invalidkeyspecexception) {
            throw new InvalidKeyException(strings[4]);
        }
    }

    /**
     * Message table with indexes 0 to 8, filled once by the static initializer below and read by
     * every method for exception text.
     */
    private static final String strings[];

    // Decodes the XOR-masked message strings
    static
    {
        String as[] = new String[9];
        int i = 0;
        String s = "";
        // j names the slot just filled: it starts at -1, so the first pass takes the default
        // branch and stores as[0]; each later pass stores as[i] and moves i and j on by one, and
        // case 7 stores as[8] and leaves the loop.
        int j = -1;
        decode:
        do
        {
        char ac[] = s.toCharArray();
        int k = ac.length;
        for(int l = 0; l < k; l++)
        {
            char c = ac[l];
            int i1;
            // Each character is XORed with one of five values chosen by its position modulo 5, so
            // positions 0 and 5 use the same value.
            switch(l % 5)
            {
            case 0: // '\0'
                i1 = 126;
                break;

            case 1: // '\001'
                i1 = 36;
                break;

            case 2: // '\002'
                i1 = 101;
                break;

            case 3: // '\003'
                i1 = 103;
                break;

            default:
                i1 = 7;
                break;
            }
            ac[l] = (char)(c ^ i1);
        }

        // intern returns the pooled instance of the decoded text, so equal entries share one
        // String.
        String s2 = (new String(ac)).intern();
        switch(j)
        {
        default:
            as[i] = s2;
            as = as;
            i = 1;
            s = "";
            j = 0;
            break;

        case 0: // '\0'
            as[i] = s2;
            as = as;
            i = 2;
            s = "";
            j = 1;
            break;

        case 1: // '\001'
            as[i] = s2;
            as = as;
            i = 3;
            s = "";
            j = 2;
            break;

        case 2: // '\002'
            as[i] = s2;
            as = as;
            i = 4;
            s = "";
            j = 3;
            break;

        case 3: // '\003'
            as[i] = s2;
            as = as;
            i = 5;
            s = "";
            j = 4;
            break;

        case 4: // '\004'
            as[i] = s2;
            as = as;
            i = 6;
            s = "";
            j = 5;
            break;

        case 5: // '\005'
            as[i] = s2;
            as = as;
            i = 7;
            s = "";
            j = 6;
            break;

        case 6: // '\006'
            as[i] = s2;
            as = as;
            i = 8;
            s = "";
            j = 7;
            break;

        case 7: // '\007'
            as[i] = s2;
            break decode;
        }
        } while(true);
        strings = as;
    }
}
