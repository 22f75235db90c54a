/*
 * Implements a password-based triple DES cipher. engineInit reads a key's encoded bytes as a
 * password and derives a 24-byte key and an 8-byte IV from it with a salt and iteration count.
 * These initialize an inner DESedeCipher, to which every update, doFinal, size and IV call is
 * handed, so one of the engineInit overloads must run first. The salt and iterationCount fields
 * connect engineInit with engineGetParameters, and wrap and unwrap are built on engineDoFinal.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithSHAAnd3KeyTripleDESCipher extends CipherSpi {

    /**
     * Fifteen texts for messages and names, filled once by the static initializer below.
     */
    private static final String[] strings;
    static { String[] table = new String[15];
// state starts at -1, so the default branch stores the first result at index 0. Each state n then
// stores at index n+1, until state 13 stores index 14 and assigns the table.
String[] target = table; int index = 0; String input = ""; int state = -1;
for (;;) {
	int current = state; char[] chars = input.toCharArray(); 
for (int k = 0, len = chars.length; k < len; k++) {
char[] chars2 = chars; int pos = k; char ch = chars2[pos];
int mask;
// The mask depends on position modulo 5, so characters 0, 5 and 10 are XORed with the same value.
switch (k % 5) {
case 0: mask = (int)(22L); break;
case 1: mask = (int)(81L); break;
case 2: mask = (int)(101L); break;
case 3: mask = (int)(58L); break;
default: mask = (int)(41L);
}
chars2[pos] = (char)(ch ^ mask); 
}
String decoded = new String(chars).intern();
switch (current) {
case 0: target[index] = decoded; target = table; index = (int)(2L); input = ""; state = 1; continue;
case 1: target[index] = decoded; target = table; index = (int)(3L); input = ""; state = 2; continue;
case 2: target[index] = decoded; target = table; index = (int)(4L); input = ""; state = 3; continue;
case 3: target[index] = decoded; target = table; index = (int)(5L); input = ""; state = 4; continue;
case 4: target[index] = decoded; target = table; index = (int)(6L); input = ""; state = 5; continue;
case 5: target[index] = decoded; target = table; index = (int)(7L); input = ""; state = 6; continue;
case 6: target[index] = decoded; target = table; index = (int)(8L); input = ""; state = 7; continue;
case 7: target[index] = decoded; target = table; index = (int)(9L); input = ""; state = 8; continue;
case 8: target[index] = decoded; target = table; index = (int)(10L); input = ""; state = 9; continue;
case 9: target[index] = decoded; target = table; index = (int)(11L); input = ""; state = 10; continue;
case 10: target[index] = decoded; target = table; index = (int)(12L); input = ""; state = 11; continue;
case 11: target[index] = decoded; target = table; index = (int)(13L); input = ""; state = 12; continue;
case 12: target[index] = decoded; target = table; index = (int)(14L); input = ""; state = 13; continue;
// Only this state assigns the final field, so the loop ends here by break.
case 13: target[index] = decoded; strings = table; break;
default: target[index] = decoded; target = table; index = (int)(1L); input = ""; state = 0; continue;
}
break;
}
}


    /**
     * Applies only until a PBEParameterSpec supplies a count, which then stays in place for later
     * inits without parameters.
     */
    protected int iterationCount = 10;  
    /**
     * Carries all block processing; its key and IV are set only by engineInit.
     */
    protected DESedeCipher cipher;      
    /**
     * Remains null until engineInit runs, and engineGetParameters reports null until then.
     */
    protected byte[] salt;              

    public PBEWithSHAAnd3KeyTripleDESCipher()
	throws NoSuchAlgorithmException, NoSuchPaddingException {

	// The class refuses to construct when IBMJCE.isAllowed rejects it.
	if( !IBMJCE.isAllowed( getClass() ) )
	    throw new SecurityException( strings[9] );

	cipher = new DESedeCipher();
	// Fixes the inner cipher to strings[10] mode and strings[8] padding. The setters below only
	// check names against these and never reconfigure it.
	cipher.engineSetMode( strings[10] );
	cipher.engineSetPadding( strings[8] );
    }

    protected void engineSetMode( String mode )
	throws NoSuchAlgorithmException {

	// Null is accepted; any other mode must equal strings[10] ignoring case.
	if( mode != null && !mode.equalsIgnoreCase( strings[10] ) )
	    throw new NoSuchAlgorithmException( strings[12] + mode );
    }

    protected void engineSetPadding( String padding )
	throws NoSuchPaddingException {

	// Null is accepted; any other padding must equal strings[8] ignoring case.
	if( padding != null && !padding.equalsIgnoreCase( strings[8] ) )
	    throw new NoSuchPaddingException( strings[14] + padding );
    }

    protected int engineGetBlockSize() {
	return cipher.engineGetBlockSize();
    }

    protected int engineGetOutputSize( int inputLen ) {
	return cipher.engineGetOutputSize( inputLen );
    }

    protected byte[] engineGetIV() {
	return cipher.engineGetIV();
    }

    protected AlgorithmParameters engineGetParameters() {

	AlgorithmParameters algParams = null;

	// With no init yet there is no salt, so null is returned.
	if( salt == null )
	    return null;

	PBEParameterSpec algParamSpec =
	    new PBEParameterSpec( salt, iterationCount );

	try {

	    // Algorithm strings[2] from provider strings[6]. A missing algorithm or provider becomes
	    // an unchecked exception, as this method declares none.
	    algParams = AlgorithmParameters.getInstance( strings[2], strings[6] );

	} catch( NoSuchAlgorithmException e ) {

	    throw new RuntimeException( strings[7] );
	} catch( NoSuchProviderException e ) {

	    throw new RuntimeException( strings[7] );
	}
	
	try {

	    algParams.init( algParamSpec );
	} catch( InvalidParameterSpecException e ) {
	        
	    // This should never happen since we created the spec.
	    throw new RuntimeException( strings[5] );
	}

	return algParams;
    }

    protected void engineInit( int opmode, Key key, SecureRandom random )
	throws InvalidKeyException {

	// Decrypt and unwrap need the original salt, which this overload cannot receive, so they are
	// refused before delegating.
	if( opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE )
	    throw new InvalidKeyException( strings[4] );

	try {

	    engineInit( opmode, key, (AlgorithmParameterSpec)null, random ) ;
	} catch( InvalidAlgorithmParameterException ee ) {
	    // Rethrown unchecked because this signature permits only InvalidKeyException.
	    throw new RuntimeException( ee.getMessage() );
	}
    }

    protected void engineInit( int opmode, Key key,
			       AlgorithmParameterSpec params,
			       SecureRandom random )
	throws InvalidKeyException, InvalidAlgorithmParameterException {

	// A null spec is valid only when encrypting or wrapping, since a new salt is then generated.
	if( ( opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE ) && params == null )
	    throw new InvalidAlgorithmParameterException( strings[4] );

	byte[] encoded;
	PBEParameterSpec paramSpec = null;

	try {

	    // The key must be non-null and its upper-cased algorithm name must start with strings[2].
	    if( key != null &&
		key.getAlgorithm().toUpperCase().startsWith( strings[2] ) ) {

		encoded = key.getEncoded();

	    } else  {

		throw new InvalidKeyException( strings[1] );
	    }

	    if( params == null ) {

		// A fresh 20-byte salt is drawn from random, while the current iterationCount stays in
		// effect.
		salt = new byte[20];
		random.nextBytes( salt );

	    } else if( params instanceof PBEParameterSpec ) {

		paramSpec = (PBEParameterSpec)params;
		salt = paramSpec.getSalt();
		// Salt and count from the spec are used as given, with no checks here.
		iterationCount = paramSpec.getIterationCount();

	    } else {

		throw new InvalidAlgorithmParameterException( strings[0] );
	    }

	    String pbeAlg = strings[3];
	    int t; 

	    // The password bytes are reduced to 7-bit characters.
	    char[] pswd = new char[encoded.length];

	    for( t = 0; t < pswd.length; t++ )
		pswd[t] = (char)(encoded[t] & 0x7f);

	    // Zeroes the array from getEncoded after its content is in pswd.
	    Arrays.fill( encoded, (byte)0 );

	    // Id 1 requests key bytes. All 24 go straight into the DESedeKey, with no widening.
	    byte[] encodedKey = PBEKeyDerivation.deriveKey( (byte)1, pbeAlg, pswd, 
						       salt, iterationCount, 24 );
	    
	    DESedeKey desKey = new DESedeKey( encodedKey );

	    // Id 2 requests the 8 IV bytes from the same password, salt and count.
	    byte[] desIV = PBEKeyDerivation.deriveKey( (byte)2, pbeAlg, pswd,
				   salt, iterationCount, 8 );

	    // Runs after both derivations because each one reads pswd.
	    Arrays.fill( pswd, ' ' );   

	    IvParameterSpec ivSpec = new IvParameterSpec( desIV, 0, 8 );

	    // Decryption reproduces this key and IV only from the same password, salt and count.
	    cipher.engineInit( opmode, (Key)desKey, (AlgorithmParameterSpec)ivSpec, random );

	} catch( NoSuchAlgorithmException e ) {
	    // Turns a missing derivation algorithm into a key error.
	    throw new InvalidKeyException( e.toString() );
	}
    }

    protected void engineInit( int opmode, Key key, 
			       AlgorithmParameters params, 
			       SecureRandom random )
	throws InvalidKeyException, InvalidAlgorithmParameterException {

	AlgorithmParameterSpec paramSpec = null;

	try {
	    // A null params object becomes a null spec, which the spec overload accepts only when
	    // encrypting or wrapping.
	    if( params != null )
		paramSpec = (AlgorithmParameterSpec) 
		    params.getParameterSpec( PBEParameterSpec.class );
	} catch( InvalidParameterSpecException e ) {
	    // Parameters that cannot yield a PBEParameterSpec are rejected with strings[13].
	    throw new InvalidAlgorithmParameterException( strings[13] );
	}

	engineInit( opmode, key, paramSpec, random );
    }

    protected byte[] engineUpdate( byte[] input, int inputOffset, 
				   int inputLen ) {
	return cipher.engineUpdate( input, inputOffset, inputLen );
    }

    protected int engineUpdate( byte[] input, int inputOffset, 
				int inputLen, byte[] output, 
				int outputOffset ) 
	throws ShortBufferException {

	return cipher.engineUpdate( input, inputOffset, inputLen, 
				    output, outputOffset );
    }

    protected byte[] engineDoFinal( byte[] input, int inputOffset, 
				    int inputLen )
	throws IllegalBlockSizeException, BadPaddingException {

	return cipher.engineDoFinal( input, inputOffset, inputLen );
    }

    protected int engineDoFinal( byte[] input, int inputOffset,
				 int inputLen, byte[] output,
				 int outputOffset )
	throws ShortBufferException, IllegalBlockSizeException, 
	       BadPaddingException {

	return cipher.engineDoFinal( input, inputOffset, inputLen, 
				     output, outputOffset );
    }

    protected int engineGetKeySize( Key key )
	throws InvalidKeyException {

	// Reports 168 for any key without examining it.
	return 168;
    }

    protected byte[] engineWrap( Key key )
	throws IllegalBlockSizeException, InvalidKeyException {

	byte[] encodedKey = key.getEncoded();

	// Only a key with a non-empty encoding can be wrapped.
	if( encodedKey == null || encodedKey.length == 0 )
	    throw new InvalidKeyException( strings[11] );

	try {

	    // The encoded key is encrypted in one doFinal; BadPaddingException results in a null
	    // return.
	    return engineDoFinal( encodedKey, 0, encodedKey.length );

	} catch( BadPaddingException e ) {

	    return null;
	}
    }

    protected Key engineUnwrap( byte[] wrappedKey, String algorithm,
				int wrappedKeyType )
	throws InvalidKeyException, NoSuchAlgorithmException {

	Key unwrappedKey = null;
	byte[] encodedKey;

	try {

	    // Padding and block-size failures during decryption both become InvalidKeyException.
	    encodedKey = engineDoFinal( wrappedKey, 0, wrappedKey.length );

	} catch( BadPaddingException e ) {
	    
	    throw new InvalidKeyException();

	} catch( IllegalBlockSizeException e ) {

	    throw new InvalidKeyException();
	}

	// Chooses how to rebuild the key from its type constant. Any value outside the three cases
	// returns null.
	switch( wrappedKeyType ) {

	case Cipher.PUBLIC_KEY:

	    unwrappedKey = ConstructKeys.decodePublicKey( encodedKey, algorithm );
	    break;

	case Cipher.PRIVATE_KEY:

	    unwrappedKey = ConstructKeys.decodePrivateKey( encodedKey, algorithm );
	    break;

	case Cipher.SECRET_KEY:

	    unwrappedKey = ConstructKeys.makeSecretKey( encodedKey, algorithm );
	    break;
	}

	return unwrappedKey;
    }		

}
