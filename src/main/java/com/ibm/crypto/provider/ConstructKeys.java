/*
 * Rebuilds Key objects from raw bytes: constructKey picks one of three helpers from the Cipher
 * key-type constant it is given. Public keys are parsed as X.509 encodings and private keys as
 * PKCS#8 encodings through a KeyFactory. The factory is first requested from the provider named in
 * stringTable[1], and any installed provider is tried only if that algorithm or provider is
 * unavailable. Secret keys are wrapped directly. A bad encoding surfaces as InvalidKeyException,
 * and an algorithm no provider supports surfaces as NoSuchAlgorithmException.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Create various key implementations from encoded forms.
 */
final class ConstructKeys {

    /**
     * Constructs a public key of the specified algorithm using the
     * specified raw key data.
     */
     static final PublicKey
             decodePublicKey(byte[] rawKey, String algName)
             throws InvalidKeyException, NoSuchAlgorithmException {
        PublicKey key = null;
        try {
             // Only a missing algorithm or provider falls through to the default lookup; a
             // malformed encoding skips the fallback and goes straight to the outer
             // InvalidKeySpecException catch.
             key =
              KeyFactory.getInstance(algName, stringTable[1]).generatePublic
               (new X509EncodedKeySpec (rawKey));
        } catch (NoSuchAlgorithmException | NoSuchProviderException e1) {
          try {
            // Without a provider name, the installed providers' search order decides which
            // KeyFactory parses the bytes.
            key =
              KeyFactory.getInstance(algName).generatePublic
              (new X509EncodedKeySpec (rawKey));
          } catch (NoSuchAlgorithmException e2) {
            // The message is built from two table entries around the algorithm name, and e2 is not
            // attached as a cause.
            throw new NoSuchAlgorithmException
             (stringTable[2] + algName + stringTable[0]);
          } catch (InvalidKeySpecException e2) {
            throw new InvalidKeyException(e2);
          }
        } catch (InvalidKeySpecException e1) {
          throw new InvalidKeyException(e1);
        }
        return key;
    }


    /**
     * Constructs a private key of the specified algorithm using the
     * specified raw key data.
     */
    static final PrivateKey
            decodePrivateKey(byte[] rawKey, String algName)
            throws InvalidKeyException, NoSuchAlgorithmException 
    {
        PrivateKey key = null;
       try {
            // Unlike decodePublicKey, the first attempt returns directly, so key is assigned only
            // on the fallback path.
            return
              KeyFactory.getInstance (algName, stringTable[1]).generatePrivate
             (new PKCS8EncodedKeySpec (rawKey));
       } catch (NoSuchAlgorithmException | NoSuchProviderException e1) {
         try {
            key =
              KeyFactory.getInstance(algName).generatePrivate
              (new PKCS8EncodedKeySpec (rawKey));
         } catch (NoSuchAlgorithmException e2) {
          throw new NoSuchAlgorithmException
           (stringTable[2] + algName + stringTable[0]);
         } catch (InvalidKeySpecException e2) {
          throw new InvalidKeyException(e2);
         }
       } catch (InvalidKeySpecException e1) {
          throw new InvalidKeyException(e1);
        }
        return key;
    }


    static final SecretKey makeSecretKey(byte[] rawKey, String algName)
    {
	// There are no checks here; SecretKeySpec itself throws IllegalArgumentException for a null or
	// empty rawKey, and that unchecked exception reaches the caller.
	return new SecretKeySpec (rawKey, algName);
    }



    static final Key constructKey (byte[] rawKey, String algName, int keyType)
            throws InvalidKeyException, NoSuchAlgorithmException
    {
        Key key = null;

	// A keyType other than the three Cipher constants matches no case, so the null initial value
	// is returned.
	switch (keyType) {
	case Cipher.PUBLIC_KEY :
            key = decodePublicKey (rawKey, algName);
	    break;
	case Cipher.PRIVATE_KEY :
            key = decodePrivateKey (rawKey, algName);
	    break;
	case Cipher.SECRET_KEY :
            key = makeSecretKey (rawKey, algName);
	    break;
	}

        return key;
    }


    /**
     * Filled once during class initialization, before any static method can read it.
     */
    private static final String[] stringTable = decryptStrings();

    /**
     * Builds the three-entry table. Each pass XORs every character of in with a value chosen by
     * its position modulo 5, interns the result and stores it at out[fld]. The off state then
     * moves fld forward, so off values -1, 0 and 1 fill slots 0, 1 and 2, and the third pass
     * returns.
     */
    private static String[] decryptStrings() {
        String in = "";
        String out[] = new String[3];
        int    off = -1;
        int    fld = 0;
        int    i;
        int    rlen;
        char[] chars;

        do {
          chars = in.toCharArray();
          rlen = chars.length;

          for (i = 0;  rlen > i;  i++) {
            // For example, index 7 gives 7 % 5 = 2, so that character is XORed with 27.
            switch (i % 5) {
            case 0:
              chars[i] ^= 65;
              break;

            case 1:
              chars[i] ^= 90;
              break;

            case 2:
              chars[i] ^= 27;
              break;

            case 3:
              chars[i] ^= 30;
              break;

            default:
              chars[i] ^= 19;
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
            return (out);
          }
        } while (true);
      }

}
