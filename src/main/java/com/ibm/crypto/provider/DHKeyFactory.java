package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
        Concrete class to implement Diffie-Hellman key factory
*/
public final class DHKeyFactory extends KeyFactorySpi {
  private static final String[] strings;
  
  static {
    String[] tmp = new String[10];
    int index = 0;
    String str = "";
    int sequence = -1;

    decode:
    while(true) {
      StringBuffer buf = new StringBuffer(str);
      
      int i=0;
      int len = buf.length();
      for(char c=0; len>i; i++) {
        c = buf.charAt(i);
        switch(i%5) {
          case 0:
            buf.setCharAt(i, (char)(c^125));
            break;
          case 1:
            buf.setCharAt(i, (char)(c^13));
            break;
          case 2:
            buf.setCharAt(i, (char)(c^84));
            break;
          case 3:
            buf.setCharAt(i, (char)(c^18));
            break;
          default:
            buf.setCharAt(i, (char)(c^100));
        }
      }
      str = buf.toString().intern();
        
      switch(sequence) {
        case 0:
          tmp[index] = str;
          index = 2;
          str = "";
          sequence = 1;
          break;
          
        case 1:
          tmp[index] = str;
          index = 3;
          str = "";
          sequence = 2;
          break;
          
        case 2:
          tmp[index] = str;
          index = 4;
          str = "";
          sequence = 3;
          break;
          
        case 3:
          tmp[index] = str;
          index = 5;
          str = "";
          sequence = 4;
          break;
          
        case 4:
          tmp[index] = str;
          index = 6;
          str = "";
          sequence = 5;
          break;
          
        case 5:
          tmp[index] = str;
          index = 7;
          str = "";
          sequence = 6;
          break;
    
        case 6:
          tmp[index] = str;
          index = 8;
          str = "";
          sequence = 7;
          break;
          
        case 7:
          tmp[index] = str;
          index = 9;
          str = "";
          sequence = 8;
          break;
          
        case 8:
          tmp[index] = str;
          strings = tmp;
          break decode;
          
        default:
          tmp[index] = str;
          index = 1;
          str = "";
          sequence = 0;
      }
    }
  }
    
    
    /**
      Constructor for DHKeyFactory.
    */

    public DHKeyFactory()
    {
	// Provider security check
	if (!IBMJCE.isAllowed(getClass())) {
	    throw new SecurityException(strings[1]);
	}

    }

    /**
     * Generate a public key from the specified key material.
     *
     * @param keySpec	The key material for generating the public key
     * @return			The public key generated from the key material
     * @exception InvalidKeySpecException
     */

    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException
    {
	try {
	    
	    // Key is provided directly
	    if (keySpec instanceof DHPublicKeySpec) {
		DHPublicKeySpec dhKeySpec = (DHPublicKeySpec)keySpec;
		return new DHPublicKey(dhKeySpec.getY(), dhKeySpec.getP(), dhKeySpec.getG());
	    }
	    
	    // Key is encoded
	    else if (keySpec instanceof X509EncodedKeySpec) {
		return new DHPublicKey(((X509EncodedKeySpec)keySpec).getEncoded());
	    }
	    
	    // Unknown key spec
	    else {
		throw new InvalidKeySpecException(strings[0]);
	    }
	    
	} catch (InvalidKeyException e) {
	    throw new InvalidKeySpecException(strings[0]);
	}
    }

    /**
     * Generate a private key from the specified key material.
     *
     * @param keySpec	The key material for generating the private key
     * @return			The private key generated from the key material
     * @exception InvalidKeySpecException
     */

    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException
    {
	try {

	    // Key is provided directly
	    if (keySpec instanceof DHPrivateKeySpec) {
		DHPrivateKeySpec dhKeySpec = (DHPrivateKeySpec)keySpec;
		return new DHPrivateKey(dhKeySpec.getX(), dhKeySpec.getP(), dhKeySpec.getG());
	    }

	    // Key is encoded
	    else if (keySpec instanceof PKCS8EncodedKeySpec) {
    		return new DHPrivateKey(((PKCS8EncodedKeySpec)keySpec).getEncoded());
	    }
	    
	    // Unknown key spec
	    else {
		throw new InvalidKeySpecException(strings[0]);
	    }

	} catch (InvalidKeyException e) {
	    throw new InvalidKeySpecException(strings[0]);
	}
    }


    /**
     * Return a key specification object for a given key object.
     * The returned key specification object will be of the type
     * given by the keySpecClass parameter.
     *
     * @param key	The key for which we need to get a specification
     * @param keySpecClass	The specification class for the returned key
     * @return			A key specification object of the requested class
     * @exception InvalidKeySpecException
     */

    protected KeySpec engineGetKeySpec(Key key, Class keySpecClass) throws InvalidKeySpecException
    {
	try {

	    // Get the public key spec
	    if (key instanceof javax.crypto.interfaces.DHPublicKey) {

		// Get the public spec classes
		Class dhPublicSpecClass = Class.forName(strings[4]);
		Class x509PublicSpecClass = Class.forName(strings[6]);
		
		// Key is to be provided directly
		if (dhPublicSpecClass.isAssignableFrom(keySpecClass)) {
		    javax.crypto.interfaces.DHPublicKey dhKey = (javax.crypto.interfaces.DHPublicKey)key;
		    DHParameterSpec dhParams = dhKey.getParams();
		    return new DHPublicKeySpec(dhKey.getY(), dhParams.getP(), dhParams.getG());
		}
		
		// Key is to be provided encoded
		else if (x509PublicSpecClass.isAssignableFrom(keySpecClass)) {
		    return new X509EncodedKeySpec(key.getEncoded());
		}
		
		// Unknown request
		else {
		    throw new InvalidKeySpecException(strings[0]);
		}

	    }
	    
	    // Get the private key spec
	    else if (key instanceof javax.crypto.interfaces.DHPrivateKey) {

		// Get the private spec classes
	        Class dhPrivateSpecClass = Class.forName(strings[5]);
	        Class pkcs8PrivateSpecClass = Class.forName(strings[3]);

		// Key is to be provided directly
	        if (dhPrivateSpecClass.isAssignableFrom(keySpecClass)) {
		    javax.crypto.interfaces.DHPrivateKey dhKey = (javax.crypto.interfaces.DHPrivateKey)key;
		    DHParameterSpec dhParams = dhKey.getParams();
		    return new DHPrivateKeySpec(dhKey.getX(), dhParams.getP(), dhParams.getG());
		}

		// Key is to be provided encoded
	        else if (pkcs8PrivateSpecClass.isAssignableFrom(keySpecClass)) {
		    return new PKCS8EncodedKeySpec(key.getEncoded());	
	        }

		// Unknown request
	        else {
		    throw new InvalidKeySpecException(strings[0]);		    
	        }

            }

            // Key is of an unknown type
	    else {
		throw new InvalidKeySpecException(strings[2]);
	    }

	} catch (ClassNotFoundException e) {
	    throw new InvalidKeySpecException(strings[7]+e.getMessage());
	}
    }


    /**
     * Translate a key from an external representation within
     * the realm of this factory to the representation within
     * this provider.
     *
     * @param key	The key to be translated
     * @return		The key in the translated format
     * @exception InvalidKeyException
     */

    protected Key engineTranslateKey(Key key) throws InvalidKeyException
    {
	try {
	
	    // Key is a public key
	    if (key instanceof javax.crypto.interfaces.DHPublicKey) {
		
		// Are we being asked to translate our own key type? Trivial
		if (key instanceof DHPublicKey) {
		    return key;		    
		}
		
		// We're being asked to translate a different type of key
		else {
		    DHPublicKeySpec keySpec = null;
		    keySpec = (DHPublicKeySpec) engineGetKeySpec(key, DHPublicKeySpec.class);
		    return engineGeneratePublic(keySpec);
		}
		
	    }

	    // Key is a private key
	    else if (key instanceof javax.crypto.interfaces.DHPrivateKey) {

		// Are we being asked to translate our own key type? Trivial
		if (key instanceof DHPrivateKey) {
		    return key;		    
		}

		// We're being asked to translate a different type of key
		else {
		    DHPrivateKeySpec keySpec = null;
		    keySpec = (DHPrivateKeySpec) engineGetKeySpec(key, DHPrivateKeySpec.class);
		    return engineGeneratePrivate(keySpec);
		}

	    }

	    // Key is of an unknown type
	    else {
		throw new InvalidKeyException(strings[8]);
	    }

	} catch (InvalidKeySpecException e) {
	    throw new InvalidKeyException(strings[9]);
	}
    }

}
