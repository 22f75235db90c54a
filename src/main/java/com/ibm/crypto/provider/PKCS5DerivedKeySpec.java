package com.ibm.crypto.provider;

import java.security.spec.KeySpec;
import java.util.Arrays;

/**
 * A PKCS5DerivedKeySpec specifies the password, salt, encryption function, 
 * number of iterations, as well as the extracted key length for a key
 * derivation process to generate a key from a user password.
 *
 * @see PKCS5DerivedKeyFactory
 * @see PKCS5DerivedKey
 */
 
public class PKCS5DerivedKeySpec
    implements KeySpec
{

    private char[] password;
    private byte[] salt;
    private int iterationCount;
    private int keyLength;
    private String encryptionFunction;

    /**
    * Constructs a new PKCS5DerivedKeySpec.
    * @param pwd the password to be used for key derivation.
    * @param salt_ the salt to be used for key derivation.
    * @param iCount the number of iterations to be used for derivation.
    * @param kLength the number of bits of the desired key.
    * @param encryptionFunc the name of the pseudo-random function to be used
    *        for key derivation.
    */
    public PKCS5DerivedKeySpec( char[] pwd, byte[] salt_, int iCount, int kLength, String encryptionFunc )
    {
		
		if ( pwd == null || pwd.length == 0 )
		    throw new IllegalArgumentException(strings[2]);
		password = pwd.clone();
		
		if ( encryptionFunc == null || encryptionFunc.length() == 0 )
		    throw new IllegalArgumentException(strings[5]);
		else
		    encryptionFunction = new String(encryptionFunc);

		if (salt_ == null)
	    	throw new IllegalArgumentException(strings[8]);

		if (encryptionFunction.equals(strings[4])
	    	|| encryptionFunction.equals(strings[10])
	    	|| encryptionFunction.equals(strings[0])) {
	    	if( salt_.length!=8 )
				throw new IllegalArgumentException(strings[7]);
		} else {
	    		if( salt_.length<8 )
	    			throw new IllegalArgumentException(strings[6]);
		}

		salt = salt_; 
		iterationCount = iCount;
	
		if( iterationCount<1 )
	    throw new IllegalArgumentException(strings[3]);
	
		if( kLength > 128 && (encryptionFunction.equals(strings[4])
			    || encryptionFunction.equals(strings[10])) )
		    throw new IllegalArgumentException(strings[1]+kLength+
		    	strings[9]+encryptionFunction + "" );
	
		if( kLength > 160 && encryptionFunction.equals(strings[0]) )
		    throw new IllegalArgumentException(strings[1]+kLength+
		    	strings[9]+encryptionFunction + "" );
		
		keyLength=kLength/8;
    }

    /**
     * Returns the algorithm name of this KeySpec.
     *
    * @return java.lang.String, always null.
     */
    public final String getAlgorithm()
    {
    	return null;
    }

    /**
     * Returns password to be used for key derivation.
     *
     * @return PWD  the pwd parameter.
     */
    public final synchronized char[] getPassword()
    {
	return this.password.clone();
    }

    /**
     * Returns salt to be used for key derivation.
     *
     * @return byte[]  the salt parameter.
     */
    public final byte[] getSalt()
    {
		return this.salt.clone();
    }

    /**
     * Returns iteration count to be used for key derivation.
     *
     * @return int  the iCount parameter.
     */
    public final int getIterationCount()
    {
		return iterationCount;
    }

    /**
     * Returns the desired length of the derived key in bytes.
     *
     * @return int  the key length.
     */
    public final int getKeyLength()
    {
		return keyLength;
    }

    /**
     * Returns pseudo-random function name to be used for key derivation.
     *
     * @return String  the Encryption Function name.
     */
    public final String getEncryptionFunction()
    {
		return new String(encryptionFunction);
    }
	
    protected void finalize ()
    {
    	if( password != null )
    	{
    		Arrays.fill(password,' ');
    		password=null;
    	}
    }

    private static final String[] strings;

    // Decodes the obfuscated string table.
    static
    {
        String[] table = new String[11];
        String[] target = table;
        int index = 0;
        String encoded = "";
        int next = -1;
        while (true) {
            int state = next;
            char[] chars = encoded.toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 91;
                        break;
                    case 1:
                        mask = 121;
                        break;
                    case 2:
                        mask = 34;
                        break;
                    case 3:
                        mask = 33;
                        break;
                    default:
                        mask = 16;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            String decoded = new String(chars).intern();
            switch (state) {
                case 0:
                    target[index] = decoded;
                    target = table;
                    index = 2;
                    encoded = "";
                    next = 1;
                    continue;
                case 1:
                    target[index] = decoded;
                    target = table;
                    index = 3;
                    encoded = "";
                    next = 2;
                    continue;
                case 2:
                    target[index] = decoded;
                    target = table;
                    index = 4;
                    encoded = "";
                    next = 3;
                    continue;
                case 3:
                    target[index] = decoded;
                    target = table;
                    index = 5;
                    encoded = "";
                    next = 4;
                    continue;
                case 4:
                    target[index] = decoded;
                    target = table;
                    index = 6;
                    encoded = "";
                    next = 5;
                    continue;
                case 5:
                    target[index] = decoded;
                    target = table;
                    index = 7;
                    encoded = "";
                    next = 6;
                    continue;
                case 6:
                    target[index] = decoded;
                    target = table;
                    index = 8;
                    encoded = "";
                    next = 7;
                    continue;
                case 7:
                    target[index] = decoded;
                    target = table;
                    index = 9;
                    encoded = "";
                    next = 8;
                    continue;
                case 8:
                    target[index] = decoded;
                    target = table;
                    index = 10;
                    encoded = "";
                    next = 9;
                    continue;
                case 9:
                    target[index] = decoded;
                    break;
                default:
                    target[index] = decoded;
                    target = table;
                    index = 1;
                    encoded = "";
                    next = 0;
                    continue;
            }
            break;
        }
        strings = table;
    }
}
