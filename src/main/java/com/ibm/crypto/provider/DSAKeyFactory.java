/*
 * Converts between DSA key objects and key specifications for a KeyFactory. A parameter spec (x or
 * y, with p, q and g) or an encoded spec (PKCS#8 for private keys, X.509 for public keys) becomes
 * this package's DSAPrivateKey or DSAPublicKey, and a key of the standard DSA interfaces can be
 * turned back into either spec form. engineTranslateKey builds on the other methods: it extracts a
 * parameter spec with engineGetKeySpec and passes it to the matching generate method. Every error
 * message and spec class name is taken from the shared lookupStrings table, which lookUp fills
 * once when the class loads.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * DSA Keyfactory class for key conversion between
 * public-private keys and key-specs
 */

public class DSAKeyFactory extends KeyFactorySpi {
    
  protected PrivateKey engineGeneratePrivate(KeySpec keySpec) 
	    throws
        InvalidKeySpecException {
        
            
        try {
            DSAPrivateKey key = null;
        
            // A parameter spec is unpacked into its four values. Any failure in the constructor,
            // checked or unchecked, is rethrown as InvalidKeySpecException with lookupStrings[7]
            // prefixed to it.
            if (keySpec instanceof DSAPrivateKeySpec) {
                BigInteger p, q, g, x;
            
                DSAPrivateKeySpec orig = (DSAPrivateKeySpec) keySpec;
                p= orig.getP();
                q= orig.getQ();
                g= orig.getG();
                x= orig.getX();  

                try {
                    key = new DSAPrivateKey(x, 
                                            p,
                                            q,
                                            g);
                }
                catch(Exception e) {
                    throw new InvalidKeySpecException(lookupStrings[7] + e);
                }
            }
            else if(keySpec instanceof PKCS8EncodedKeySpec) {
                // An InvalidKeyException from the encoded constructor is not caught here; the
                // outer handler wraps it with the same lookupStrings[7] prefix as the parameter
                // path.
                key = new DSAPrivateKey(((PKCS8EncodedKeySpec)keySpec).getEncoded());
            }
            else throw new InvalidKeySpecException(lookupStrings[8]);
        
            return (PrivateKey) key;
        }
        catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(lookupStrings[7] + e);
        }
    }

    /**
     * Mirrors engineGeneratePrivate for public keys. DSAPublicKeySpec supplies y and the domain
     * parameters, X509EncodedKeySpec supplies the encoding, and any other spec type is rejected
     * with lookupStrings[8].
     */
    protected PublicKey engineGeneratePublic(KeySpec keySpec) 
	    throws
        InvalidKeySpecException {
        
            
        try {
            DSAPublicKey key = null;
        
            if (keySpec instanceof DSAPublicKeySpec) {
            
                BigInteger p, q, g, y;
            
                DSAPublicKeySpec orig = (DSAPublicKeySpec) keySpec;
                p= orig.getP();
                q= orig.getQ();
                g= orig.getG();
                y= orig.getY();  

                try {
                    key = new DSAPublicKey(y, 
                                            p,
                                            q,
                                            g);
                }
                catch(Exception e) {
                    throw new InvalidKeySpecException(lookupStrings[7] + e);
                }
            }
            else if(keySpec instanceof X509EncodedKeySpec) {
                key = new DSAPublicKey(((X509EncodedKeySpec)keySpec).getEncoded());
            }
            else throw new InvalidKeySpecException(lookupStrings[8]);
        
            return (PublicKey) key;
        }
        catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(lookupStrings[7] + e);
        }
    }
    
    /**
     * Chooses the result first by key type and then by the requested class. Because
     * isAssignableFrom is used, c must be the resolved spec class or a subclass of it. A request
     * matching neither option throws with lookupStrings[6], and a key that implements neither DSA
     * interface throws with lookupStrings[4].
     */
    protected KeySpec engineGetKeySpec(Key key, Class c) 
	    throws
        InvalidKeySpecException{
        
        try{
            //public keys query
            if(key instanceof java.security.interfaces.DSAPublicKey) {
                // The spec classes are looked up by name on every call. A failed lookup raises
                // ClassNotFoundException, which the final handler rewraps using lookupStrings[0]
                // and the exception's message.
                Class pub = Class.forName(lookupStrings[3]);
                Class x509 = Class.forName(lookupStrings[1]);
                
                if (pub.isAssignableFrom(c)) {
                    java.security.interfaces.DSAPublicKey dsa = 
                        (java.security.interfaces.DSAPublicKey)key;
                    DSAParams params = dsa.getParams();
                    // Only y is read from the key itself; p, q and g are taken from the shared
                    // DSAParams object.
                    return new DSAPublicKeySpec(dsa.getY(),
                                                params.getP(),
                                                params.getQ(),
                                                params.getG());
                }
                else if (x509.isAssignableFrom(c)) {
                    // The key's own encoding is wrapped unchanged, so its format comes from the
                    // key, not from this method.
                    return new X509EncodedKeySpec(key.getEncoded());
                }
                else {
                    throw new InvalidKeySpecException(lookupStrings[6]);
                }
            }
            //private keys query
            else if(key instanceof java.security.interfaces.DSAPrivateKey) {
                Class priv = Class.forName(lookupStrings[2]);
                Class p8 = Class.forName(lookupStrings[5]);
                
                if (priv.isAssignableFrom(c)) {
                    java.security.interfaces.DSAPrivateKey dsa = 
                        (java.security.interfaces.DSAPrivateKey)key;
                    DSAParams params = dsa.getParams();
                    return new DSAPrivateKeySpec(dsa.getX(),
                                                params.getP(),
                                                params.getQ(),
                                                params.getG());
                }
                else if (p8.isAssignableFrom(c)) {
                    return new PKCS8EncodedKeySpec(key.getEncoded());
                }
                else {
                    throw new InvalidKeySpecException(lookupStrings[6]);
                }
            }
            else throw new InvalidKeySpecException(lookupStrings[4]);
        }
        catch (ClassNotFoundException e) {
            throw new InvalidKeySpecException(lookupStrings[0] + e.getMessage());
        } 
    }

    /**
     * A key that is already one of this package's classes is returned as it is. Any other DSA key
     * is rebuilt by a round trip through a parameter spec. A spec error during that round trip
     * becomes InvalidKeyException prefixed with lookupStrings[9], and a key that is not DSA is
     * rejected with lookupStrings[10].
     */
    protected Key engineTranslateKey(Key key)
        throws
        InvalidKeyException {
        
        try {
            if (key instanceof java.security.interfaces.DSAPublicKey) {
            
                if (key instanceof DSAPublicKey) {
                    return key;
                }
                else {
                    DSAPublicKeySpec spec = 
                        (DSAPublicKeySpec) engineGetKeySpec(key, DSAPublicKeySpec.class);
                    //call engineGeneratePublic for implementation
                    return engineGeneratePublic(spec);
                }
            }
            else if(key instanceof java.security.interfaces.DSAPrivateKey) {
            
                if (key instanceof DSAPrivateKey) {
                    return key;
                }
                else {
                    DSAPrivateKeySpec spec = 
                        (DSAPrivateKeySpec) engineGetKeySpec(key, DSAPrivateKeySpec.class);
                    //call engineGeneratePrivate for implementation
                    return engineGeneratePrivate(spec);
                }
            }
            else
            throw new InvalidKeyException(lookupStrings[10]);
        }
        catch (InvalidKeySpecException e) {
            throw new InvalidKeyException(lookupStrings[9] + e.getMessage());
        }
    }

    /**
     * Indexed by position from the methods above, so reordering the entries changes which message
     * or class name each call site gets. Each entry passes through lookUp once, during static
     * initialization.
     */
    private static final String lookupStrings[] = {lookUp(""),
    lookUp(""), lookUp(""), lookUp(""),
    lookUp(""), lookUp(""), lookUp(""), lookUp(""),
    lookUp(""), lookUp(""),
    lookUp("")};

	/**
	 * XORs each char with one of five constants, chosen by index mod 5. For example, index 7 gives
	 * 7 % 5 = 2 and is XORed with 0x04. Because XOR undoes itself, applying the method twice
	 * returns the original input.
	 */
	private static final String lookUp(String encoded) {
		char[] array = encoded.toCharArray();
		int i = 0;
		int len = array.length;
		while (i < len) {
			// The case 2 and default branches both use 0x04, so positions 2 and 4 of every
			// five-char cycle share the same constant.
			switch (i % 5) {
				case 0:
					array[i] ^= 0x22;
					break;
				case 1:
					array[i] ^= 0x67;
					break;
				case 2:
					array[i] ^= 0x04;
					break;
				case 3:
					array[i] ^= 0x5E;
					break;
				default:
					array[i] ^= 0x04;
			}
			i++;
		}
		// Interning makes equal results share one String instance.
		return new String(array).intern();
	}
}
