/*
 * Secret-key factory for DES that accepts only DESKeySpec as its specification type. Construction
 * fails with SecurityException unless IBMJCE.isAllowed approves the class. engineGenerateSecret
 * turns a DESKeySpec into a DESKey. engineGetKeySpec goes the other way after checking the key's
 * algorithm and format names against stringTable entries. engineTranslateKey chains the two to
 * convert a foreign key into a DESKey, and every error message comes from stringTable.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.DESKeySpec;

/**
 * This class implements a DES key factory.
 */
public final class DESKeyFactory extends SecretKeyFactorySpi {

    public DESKeyFactory() {

       // The check runs on every instantiation, and a refusal is reported as an unchecked
       // exception.
       if (!IBMJCE.isAllowed(getClass())) 
         {
           throw new SecurityException (stringTable[5]);
         }

    }

    /**
     * Generates a SecretKey object using the specified key specification.
     */
    protected SecretKey engineGenerateSecret(KeySpec key)
    throws InvalidKeySpecException {
	SecretKey secret=null;
	// instanceof is false for null, so a null spec also reaches the else branch and throws.
	if ((key!=null)&&(key instanceof DESKeySpec)) {
	    try {
		// If DESKey rejects the bytes, the InvalidKeyException is swallowed and secret stays null,
		// so null is returned instead of an error.
		secret = new DESKey(((DESKeySpec)key).getKey());
	    } catch (InvalidKeyException ikie) {
	    }
	} else {
	    throw new InvalidKeySpecException(stringTable[4]);
	}
	return secret;
    }


    /**
     * Obtains a key specification from the given SecretKey.
     */
    protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec)
    throws InvalidKeySpecException {
	try {
	    // The algorithm must match stringTable[3] and the format must match stringTable[2], both
	    // ignoring case; a mismatch throws before the spec class is resolved.
	    if ((key==null)||!(key instanceof SecretKey)||
		!key.getAlgorithm().equalsIgnoreCase(stringTable[3])||
		!key.getFormat().equalsIgnoreCase(stringTable[2]))
		throw new InvalidKeySpecException(stringTable[1]);
	    // The class is loaded by its name in stringTable[8]; isAssignableFrom accepts that class
	    // or any subtype of it as the requested keySpec.
	    Class rawDESKeySpec = Class.forName(stringTable[8]);
	    if ((keySpec!=null)&&rawDESKeySpec.isAssignableFrom(keySpec)) {
		// The DESKeySpec constructor throws InvalidKeyException for fewer than 8 encoded bytes,
		// and the catch below maps that to InvalidKeySpecException.
		return new DESKeySpec(key.getEncoded());
	    } else {
		throw new InvalidKeySpecException(stringTable[4]);
	    }
	} catch (InvalidKeyException ike) {
	    throw new InvalidKeySpecException(stringTable[7]);
	} catch (ClassNotFoundException cnfe) {
	    throw new InvalidKeySpecException(stringTable[6] + cnfe.getMessage());
	}
    }


    /**
     * Translate a SecretKey into the format used by this key factory.
     */
    protected SecretKey engineTranslateKey(SecretKey key)
    throws InvalidKeyException {
	try {
	    if ((key==null)||
		!key.getAlgorithm().equalsIgnoreCase(stringTable[3])||
		!key.getFormat().equalsIgnoreCase(stringTable[2])) {
		throw new InvalidKeyException(stringTable[1]);
	    }
	    // A DESKey is returned unchanged. Any other key goes to a spec and back, and a failure on
	    // that path becomes InvalidKeyException carrying stringTable[0], without the original
	    // message.
	    return (key instanceof DESKey)
		? key
		: engineGenerateSecret((DESKeySpec)engineGetKeySpec (key, DESKeySpec.class));
	} catch (InvalidKeySpecException ikse) {
	    throw new InvalidKeyException(stringTable[0]);
	}
    }


    /**
     * Filled once during class initialization with nine entries.
     */
    private static final String[] stringTable = decryptStrings();

    /**
     * Uses the same scheme as the other tables: each character is XORed with one of five repeating
     * values chosen by index modulo 5. off moves from -1 to 7 while filling slots 0 to 8, and the
     * ninth pass returns.
     */
    private static String[] decryptStrings() {
        String in = "";
        String out[] = new String[9];
        int    off = -1;
        int    fld = 0;
        int    i;
        int    rlen;
        char[] chars;

        do {
          chars = in.toCharArray();
          rlen = chars.length;

          for (i = 0;  rlen > i;  i++) {
            switch (i % 5) {
            case 0:
              chars[i] ^= 51;
              break;

            case 1:
              chars[i] ^= 115;
              break;

            case 2:
              chars[i] ^= 34;
              break;

            case 3:
              chars[i] ^= 35;
              break;

            default:
              chars[i] ^= 25;
              break;
            }
          }

          in = new String(chars).intern();

          switch (off) {
          case -1:
            out[fld] = in;
            off = 0;
            fld = 1;
            in = "";
            break;

          case 0:
            out[fld] = in;
            fld = 2;
            in = "";
            off = 1;
            break;

          case 1:
            out[fld] = in;
            fld = 3;
            in = "";
            off = 2;
            break;

          case 2:
            out[fld] = in;
            fld = 4;
            in = "";
            off = 3;
            break;

          case 3:
            out[fld] = in;
            fld = 5;
            in = "";
            off = 4;
            break;

          case 4:
            out[fld] = in;
            fld = 6;
            in = "";
            off = 5;
            break;

          case 5:
            out[fld] = in;
            fld = 7;
            in = "";
            off = 6;
            break;

          case 6:
            out[fld] = in;
            fld = 8;
            in = "";
            off = 7;
            break;
          case 7:
            out[fld] = in;
            return (out);
          }
        } while (true);
      }

}
