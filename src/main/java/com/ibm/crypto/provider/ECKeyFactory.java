/*
 * Builds this provider's EC key objects from key specifications. Private keys come from PKCS#8
 * encoded bytes or from an ECPrivateKeySpec's scalar and parameters. Public keys come from X.509
 * encoded bytes or from an ECPublicKeySpec's point and parameters. Failures from the key
 * constructors are rethrown as InvalidKeySpecException.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public final class ECKeyFactory extends KeyFactorySpi
{
    /**
     * Any other spec type is rejected. Constructor exceptions are rethrown with their message but
     * without the original cause.
     */
    protected PrivateKey engineGeneratePrivate( KeySpec keySpec ) throws InvalidKeySpecException
    {
        try {
            if( keySpec instanceof PKCS8EncodedKeySpec ) {
                byte[] encodedKey = ( ( PKCS8EncodedKeySpec )keySpec ).getEncoded();
                return new ECPrivateKey( encodedKey );
            }

            if( !( keySpec instanceof ECPrivateKeySpec ) )
                throw new InvalidKeySpecException( strings[0] );
            ECParameterSpec params = ( ( ECPrivateKeySpec )keySpec ).getParams();
            BigInteger s = ( ( ECPrivateKeySpec )keySpec ).getS();

            return new ECPrivateKey( s, params );
        } catch( InvalidKeyException e ) {
        	throw new InvalidKeySpecException( e.getMessage() );
        }
        catch( InvalidParameterSpecException e1 ) {
            throw new InvalidKeySpecException( e1.getMessage() );
        }
    }

    /**
     * Mirrors engineGeneratePrivate for public keys, with the same rejection of other spec types
     * and the same rewrapping of constructor exceptions.
     */
    protected PublicKey engineGeneratePublic( KeySpec keySpec ) throws InvalidKeySpecException
    {
    	try {
            if( keySpec instanceof X509EncodedKeySpec ) {
                byte[] encodedKey = ( ( X509EncodedKeySpec )keySpec ).getEncoded();
                return new ECPublicKey( encodedKey );
            }

            if( !( keySpec instanceof ECPublicKeySpec ) )
                throw new InvalidKeySpecException( strings[0] );

            ECParameterSpec params = ( ( ECPublicKeySpec )keySpec ).getParams();
            ECPoint w = ( ( ECPublicKeySpec )keySpec ).getW();

            return new ECPublicKey( w, params );
    	} catch( InvalidKeyException e ) {
    		throw new InvalidKeySpecException( e.getMessage() );
    	}
    	catch( InvalidParameterSpecException e1 ) {
    		throw new InvalidKeySpecException( e1.getMessage() );
    	}
    }

    /**
     * Always throws the unchecked UnsupportedOperationException, never the declared
     * InvalidKeySpecException.
     */
    protected KeySpec engineGetKeySpec( Key key, @SuppressWarnings( "rawtypes" ) Class keySpec ) throws InvalidKeySpecException
    {
        throw new UnsupportedOperationException( strings[2] );
    }

    /**
     * Always throws UnsupportedOperationException, so keys cannot be translated through this
     * factory.
     */
    protected Key engineTranslateKey( Key key ) throws InvalidKeyException
    {
        throw new UnsupportedOperationException( strings[1] );
    }

    //----------------------------------------
// private static string array.
    private static final String[] strings = new String[3];

    static {
        String[] encoded = { "", "", "" };
        for (int i = 0; i < encoded.length; i++)
            strings[i] = decode(encoded[i]);
    }

    // Reverses the XOR masking applied to the stored strings.
    private static String decode(String s) {
        // Uses the same position-modulo-5 XOR scheme as the agreement class, with its own five
        // masks, and interns the result.
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 42;
                    break;
                case 1:
                    mask = 59;
                    break;
                case 2:
                    mask = 53;
                    break;
                case 3:
                    mask = 66;
                    break;
                default:
                    mask = 103;
                    break;
            }
            cs[i] = (char) (cs[i] ^ mask);
        }
        return new String(cs).intern();
    }
}
