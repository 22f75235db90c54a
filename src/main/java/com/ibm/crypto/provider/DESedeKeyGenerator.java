/*
 * Generates random triple-DES keys as DESedeKey objects for the JCA KeyGenerator framework. The
 * init methods pick a key size of 112 or 168 bits and a random source. engineGenerateKey then
 * fills 24 key bytes, creating a SecureRandom on first use if none was supplied, and zeroes its
 * working arrays once the key is built. Messages come from a four-entry strings table built when
 * the class loads.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

final public class DESedeKeyGenerator
extends KeyGeneratorSpi
{

    public DESedeKeyGenerator()
    {
        super();
        if (!IBMJCE.isAllowed(getClass())) {
            throw new SecurityException(strings[1]);
        }
    }

    /**
     * Stores the source as given; if it is null, engineGenerateKey creates its own source on first
     * use.
     */
    protected void engineInit(SecureRandom securerandom)
    {
        random = securerandom;
    }

    /**
     * Parameter specs are not supported, so every call throws.
     */
    protected void engineInit(AlgorithmParameterSpec algorithmparameterspec, SecureRandom securerandom)
    throws InvalidAlgorithmParameterException
    {
        throw new InvalidAlgorithmParameterException(strings[3]);
    }

    protected void engineInit(int i, SecureRandom securerandom)
    {
        // Only 112 and 168 are accepted; any other size, such as 128, throws
        // InvalidParameterException and leaves the previous keySize in place.
        switch(i)
        {
        case 112:
        case 168:
            keySize = i;
            engineInit(securerandom);
            return;

        default:
            throw new InvalidParameterException(strings[2]);
        }
    }

    protected SecretKey engineGenerateKey()
    {
        // With no random source set, one is requested by the algorithm name in strings[0], and the
        // platform's default SecureRandom is used if that algorithm is unavailable; whichever
        // source is chosen is kept for later calls.
        if (random == null)
		{
			try {
				random = SecureRandom.getInstance(strings[0]);
			} catch (NoSuchAlgorithmException e) {
				random = new SecureRandom();
			}
		}
        byte keyBytes24[] = new byte[24];
        // For 168 bits all 24 bytes come from the random source, and each 8-byte block, at offsets
        // 0, 8 and 16, is passed to DESKeyGenerator.adjustParity.
        if(keySize == 168)
        {
            random.nextBytes(keyBytes24);
            DESKeyGenerator.adjustParity(keyBytes24, 0);
            DESKeyGenerator.adjustParity(keyBytes24, 8);
            DESKeyGenerator.adjustParity(keyBytes24, 16);
        }
        else
        {
            // Two-key variant: the third key repeats the first
            byte keyBytes16[] = new byte[16];
            random.nextBytes(keyBytes16);
            DESKeyGenerator.adjustParity(keyBytes16, 0);
            DESKeyGenerator.adjustParity(keyBytes16, 8);
            // For 112 bits the 16 bytes fill positions 0 to 15, and the first 8 are copied again
            // to positions 16 to 23, giving the 24-byte layout that DESedeKey takes.
            System.arraycopy(keyBytes16, 0, keyBytes24, 0, keyBytes16.length);
            System.arraycopy(keyBytes16, 0, keyBytes24, 16, 8);
            Arrays.fill(keyBytes16, (byte)0);
        }
        DESedeKey desedekey;
        try
        {
            desedekey = new DESedeKey(keyBytes24);
        }
        catch(InvalidKeyException invalidkeyexception)
        {
            // engineGenerateKey declares no checked exceptions, so a rejection by DESedeKey is
            // rethrown as an unchecked RuntimeException with the same message.
            throw new RuntimeException(invalidkeyexception.getMessage());
        }
        // The local copy of the key material is zeroed as soon as the key object exists.
        Arrays.fill(keyBytes24, (byte)0);
        return desedekey;
    }

    /**
     * This size is used when engineInit(int, SecureRandom) has not been called.
     */
    private int keySize = 168;
    private SecureRandom random;
    private static final String strings[];

    // Decodes the XOR-masked message strings
    static
    {
        String as[] = new String[4];
        int i = 0;
        String s = "";
        // Slots are filled in order: j = -1 stores as[0], cases 0 and 1 store as[1] and as[2], and
        // case 2 stores as[3] and exits.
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
            switch(l % 5)
            {
            case 0: // '\0'
                i1 = 120;
                break;

            case 1: // '\001'
                i1 = 32;
                break;

            case 2: // '\002'
                i1 = 13;
                break;

            case 3: // '\003'
                i1 = 106;
                break;

            default:
                i1 = 51;
                break;
            }
            ac[l] = (char)(c ^ i1);
        }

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
            break decode;
        }
        } while(true);
        strings = as;
    }
}
