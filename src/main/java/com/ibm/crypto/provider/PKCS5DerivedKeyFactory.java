package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

/**
 * The purpose of this class  is to return a Key from a KeySpec. It understands
 * the following KeySpecs:
 * <ul>
 * <li>PKCS5DerivedKeySpec for the returning a Key from a KeySpec
 * <li>PKCS5DerivedKey    for returning a KeySpec from a Key
 * </ul>
 *
 * @see PKCS5DerivedKeySpec
 * @see PKCS5DerivedKey
 */

public final class PKCS5DerivedKeyFactory
	extends SecretKeyFactorySpi
{
    /**
     * Generates a real PKCS5DerivedKey object from the indicated key specification.
     *
     * @param  keySpec  a key specification, PKCS5DerivedKeySpec.
     * @return Key  a real PKCS5DerivedKey object.
     * @exception InvalidKeySpecException  if can't generate a PKCS5DerivedKey.
     */
    protected SecretKey engineGenerateSecret (KeySpec keySpec) throws InvalidKeySpecException
    {
	if (keySpec == null || ! (keySpec instanceof PKCS5DerivedKeySpec))
	    throw new InvalidKeySpecException(strings[0]);

	return new PKCS5DerivedKey( (PKCS5DerivedKeySpec)keySpec );
    }

    /**
     * Returns a specification for the indicated key.
     *
     * @param  key  the key whose specification is to be returned.
     * @param  keySpec  the requested specification class.
     * @return the KeySpec.
     * @exception InvalidKeySpecException  if the key format isn't acceptable.
     */
    protected KeySpec engineGetKeySpec (SecretKey key, Class keySpec) throws InvalidKeySpecException
    {
	try {
	    if (key == null || ! (key instanceof SecretKey) ||
			       ! (key.getFormat().equalsIgnoreCase(strings[3])) )
		throw new InvalidKeySpecException(strings[1]);

	    Class abc = Class.forName (strings[4]);
	    
	    if (keySpec == null || ! (abc.isAssignableFrom(keySpec)))
		throw new InvalidKeySpecException(strings[0]);

	    PKCS5DerivedKeySpec sks = null;

	    byte encoded[] = key.getEncoded();
	    DerInputStream in;
		try {
			in = new DerInputStream (encoded);
			// skip the derived key itself
		    in.getOctetString();
		} catch (IOException ioe) { throw new InvalidKeySpecException(strings[2]); };
		
		byte []pwd;
    	try { 
    		pwd = in.getOctetString(); 
		} catch (IOException ioe) { throw new InvalidKeySpecException(strings[2]); };
		char pwd_tmp[] = new char[pwd.length];
	    for(int i=0; i<pwd_tmp.length; i++ )
	    	pwd_tmp[i]=(char)(pwd[i] & 0x007F);
	    
    	byte []salt;
    	try { 
    		salt = in.getOctetString(); 
		} catch (IOException ioe) { throw new InvalidKeySpecException(strings[2]); };
    	
    	int iCount;
    	try {
    		iCount = (in.getInteger()).intValue();
		} catch (IOException ioe) { throw new InvalidKeySpecException(strings[2]); };
    	
    	int keyLen;
    	try {
    		keyLen = (in.getInteger()).intValue();
		} catch (IOException ioe) { throw new InvalidKeySpecException(strings[2]); };
    	
    	String encrFunction;
    	try {
    		encrFunction = (in.getDerValue()).getPrintableString();
		} catch (IOException ioe) { throw new InvalidKeySpecException(strings[2]); };
    	
		sks = new PKCS5DerivedKeySpec(pwd_tmp,salt,iCount,keyLen,encrFunction);
	
		//Cleaning up critical material
	    Arrays.fill(pwd_tmp,' ');
	    Arrays.fill(pwd,(byte)0); 
	    return (KeySpec) sks;
	    
	} catch (ClassNotFoundException cnfe) {
		throw new InvalidKeySpecException (strings[5] + cnfe.getMessage());
	}

    }

    /**
     * Translate a key into a SecretKey object for use with the underlying
     * cryptographic service provider. The purpose of this translation is to
     * allow a service provider to translate a key into a SecretKey object
     * useful to it.
     *
     * @param key the key to be translated.
     *
     * @return a SecretKey object usable by the cryptographic service provider.
     * @exception InvalidKeyException if translation is unsuccessful.
     */
    protected SecretKey engineTranslateKey (SecretKey key) throws InvalidKeyException
    {
		try {
		    if ( key == null )
		   		throw new InvalidKeyException(strings[1]);
			if ( key instanceof PKCS5DerivedKey )
			   return key;
	        else {
		        KeySpec keySpec = this.engineGetKeySpec(key,PKCS5DerivedKeySpec.class);
		        return this.engineGenerateSecret(keySpec);
		    }
		} catch ( InvalidKeySpecException spec_ex ) {
	 	    throw new InvalidKeyException(strings[6] + spec_ex.getMessage());
		}
    }

    private static final String[] strings;

    // Decodes the obfuscated string table.
    static
    {
        String[] table = new String[7];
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
                        mask = 97;
                        break;
                    case 1:
                        mask = 42;
                        break;
                    case 2:
                        mask = 15;
                        break;
                    case 3:
                        mask = 106;
                        break;
                    default:
                        mask = 58;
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
