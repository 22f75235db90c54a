package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
        Implements the Diffie-Hellman key agreement primitive
*/

final public class DHKeyAgreement extends KeyAgreementSpi implements CipherMode
{

    /** Flag whether last phase has been done or not */
    private boolean phaseComplete = false;

    /** The modulus, p */
    private BigInteger prime = null;
    /** The base, g */
    private BigInteger generator = null;
    /** Our private value */
    private BigInteger privateValue;
    /** The peer's public value */
    private BigInteger peerValue; 

    private static final String[] strings;

    static {
      String[] tmp = new String[20];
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
            buf.setCharAt(i, (char)(c^116));
            break;
          case 1:
            buf.setCharAt(i, (char)(c^59));
            break;
          case 2:
            buf.setCharAt(i, (char)(c^60));
            break;
          case 3:
            buf.setCharAt(i, (char)(c^3));
            break;
          default:
            buf.setCharAt(i, (char)(c^81));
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
          index = 10;
          str = "";
          sequence = 9;
          break;
          
        case 9:
          tmp[index] = str;
          index = 11;
          str = "";
          sequence = 10;
          break;
          
        case 10:
          tmp[index] = str;
          index = 12;
          str = "";
          sequence = 11;
          break;
          
        case 11:
          tmp[index] = str;
          index = 13;
          str = "";
          sequence = 12;
          break;
          
        case 12:
          tmp[index] = str;
          index = 14;
          str = "";
          sequence = 13;
          break;
          
        case 13:
          tmp[index] = str;
          index = 15;
          str = "";
          sequence = 14;
          break;
          
        case 14:
          tmp[index] = str;
          index = 16;
          str = "";
          sequence = 15;
          break;
          
        case 15:
          tmp[index] = str;
          index = 17;
          str = "";
          sequence = 16;
          break;
          
        case 16:
          tmp[index] = str;
          index = 18;
          str = "";
          sequence = 17;
          break;
          
        case 17:
          tmp[index] = str;
          index = 19;
          str = "";
          sequence = 18;
          break;
          
        case 18:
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
      Constructor for DHKeyAgreement.
    */

    public DHKeyAgreement()
    {
	// Provider security check
	if (!IBMJCE.isAllowed(getClass())) {
	    throw new SecurityException(strings[19]);
	}

    }

    /**
     * Initialize the key agreement object to the specified key.
     * 
     * @param key  The key for this party
     * @param random  The source of random bits
     */

    protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException
    {
	try {
	    engineInit(key, null, random);
	} catch (InvalidAlgorithmParameterException e) {}
    }
	

    /**
     * Initialize the key agreement object to the specified key and
     * comply with the specified algorithm parameters.
     * 
     * @param key  The keys for this party
     * @param params  Algorithm parameters
     * @param random  The source of random bits
     * 
     * @exception InvalidKeyException
     * @exception InvalidAlgorithmParameterException
     */

    protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException
    {
	// Reset if we are re-initializing
	phaseComplete = false;
	prime = null;
	generator = null;

	// Check the required parameters
	if (params != null && !(params instanceof DHParameterSpec)) {
	    throw new InvalidAlgorithmParameterException(strings[5]);
	}
	if (!(key instanceof javax.crypto.interfaces.DHPrivateKey)) {
	    throw new InvalidKeyException(strings[6]);
	}

	// Get our private key and parameters
	javax.crypto.interfaces.DHPrivateKey myKey =
	    (javax.crypto.interfaces.DHPrivateKey)key;

	// Get any parameters that were explicitly provided
	if (params != null) {
	    prime = ((DHParameterSpec)params).getP();
	    generator = ((DHParameterSpec)params).getG();
	}

	// Get any parameters from the key
	BigInteger kPrime = myKey.getParams().getP();
	BigInteger kGenerator = myKey.getParams().getG();

	// Make sure that any user-supplied parameters match those from the key
	if (prime != null && kPrime != null && !prime.equals(kPrime)) {
	    throw new InvalidKeyException(strings[1]);
	}
	if (generator != null && kGenerator != null && !generator.equals(kGenerator)) {
	    throw new InvalidKeyException(strings[1]);	    
	}

	// Make sure we have enough parameters
	if ((prime == null && kPrime == null) || (generator == null && kGenerator == null)) {
	    throw new InvalidKeyException(strings[4]);
	}
	else {
	    prime = (kPrime != null) ? kPrime : prime;
	    generator = (kGenerator != null) ? kGenerator : generator;
	}

	// Save the private key for later use
	privateValue = myKey.getX();
    }

    
    /**
     * Execute the next phase of the key agreement protocol.
     * 
     * @param key  The key of the peer
     * @param isLast  Is this the last phase
     * 
     * @return null in the final phase, otherwise a DH public key holding
     *         the intermediate value j^x mod p
     * 
     * @exception InvalidKeyException
     * @exception IllegalStateException
     */

    protected Key engineDoPhase(Key key, boolean isLast) throws InvalidKeyException, IllegalStateException
    {
	// Make sure that the peer key is a DH public key
	if (!(key instanceof javax.crypto.interfaces.DHPublicKey)) {
	    throw new InvalidKeyException(strings[2]);
	}

	// Get the peer's parameters
	javax.crypto.interfaces.DHPublicKey peerKey = (javax.crypto.interfaces.DHPublicKey)key;

	// Make sure that we have prime and generator initialized
	if (prime == null || generator == null) {
	    throw new IllegalStateException(strings[3]);
	}

	// Get any parameters from the key
	BigInteger pPrime = peerKey.getParams().getP();
	BigInteger pGenerator = peerKey.getParams().getG();

	// Make sure that the parameters match our own
	if (pPrime != null && !prime.equals(pPrime)) {
	    throw new InvalidKeyException(strings[1]);
	}
	if (pGenerator != null && !generator.equals(pGenerator)) {
	    throw new InvalidKeyException(strings[1]);	    
	}

	// Check that the key is a valid number mod p
	KeyUtil.validate(peerKey);

	// Save the peer's value
	peerValue = peerKey.getY();

	// We've completed the next phase
	phaseComplete = true;

	// Generate the key and return it if we're not finished
	if (!isLast) {
	    byte[] generatedSecret = engineGenerateSecret();
	    return new DHPublicKey(new BigInteger(1, generatedSecret), prime, generator);
	}
	else {
	    return null;
	}
    }

    
    /**
     * Generate secret key material from the previously established
     * key descriptions.
     * 
     * @return key material
     * @exception IllegalStateException
     */

    protected byte[] engineGenerateSecret() throws IllegalStateException
    {
	// Make sure that the phase is complete
	if (!phaseComplete) {
	    throw new IllegalStateException(strings[0]);
	}
	else {
	    phaseComplete = false;
	}

	// Calculate j^x mod p, where j is the peer's value and x is our private value.
	// Strip any sign bit.
	BigInteger value = peerValue.modPow(privateValue, prime);
	byte[] bytes = value.toByteArray();
	if (value.bitLength() % 8 == 0) {
	    byte[] j = new byte [bytes.length-1];
	    System.arraycopy(bytes, 1, j, 0, j.length);
	    return j;
	}
	else {
	    return bytes;
	}
    }

    
    /**
     * Generate secret key material from the previously established
     * key descriptions. The generated token will be placed into the
     * specified buffer at the specified offset.
     * 
     * @param sharedSecret  Buffer to store the generated secret
     * @param offset  The offset into sharedSecret
     * 
     * @return The number of bytes placed into sharedSecret
     * 
     * @exception IllegalStateException
     * @exception ShortBufferException
     */

    protected int engineGenerateSecret(byte[] sharedSecret, int offset)
	throws IllegalStateException, ShortBufferException
    {
	// Make sure that the phase is complete
	if (!phaseComplete) {
	    throw new IllegalStateException(strings[0]);
	}
	else if (sharedSecret == null) {
	    throw new ShortBufferException(strings[9]);
	}
	else {
	    // Calculate j^x mod p, where j is the peer's value and x is our private value.
	    BigInteger value = peerValue.modPow(privateValue, prime);
	    byte[] bytes = value.toByteArray();

	    // Strip the sign byte, if there is one.
	    if (value.bitLength() % 8 != 0) {

		// Check buffer size
		if (sharedSecret.length - offset < bytes.length) {
		    throw new ShortBufferException(strings[8]);
		}

		// Copy result into buffer
		System.arraycopy(bytes, 0, sharedSecret, offset, bytes.length);
		phaseComplete = false;
		return bytes.length;
	    }
	    else {

		// Check buffer size
		if (sharedSecret.length - offset < bytes.length - 1) {
		    throw new ShortBufferException(strings[7]);
		}
		    
		// Copy result into buffer
		System.arraycopy(bytes, 1, sharedSecret, offset, bytes.length - 1);
		phaseComplete = false;
		return bytes.length - 1;
	    }
	}
    }

    
    /**
     * Generates a secret key object from the shared secret
     * resulting from a key agreement. The resulting key should
     * be of the indicated algorithm type. The shared secret will
     * be used raw for DES and triple-DES keys; for other types
     * of keys it is truncated to a supported key size or has its
     * leading zeroes trimmed.
     * 
     * @param algorithm  The algorithm for the resulting key
     * @return A key of the specified algorithm generated from the shared secret
     * 
     * @exception NoSuchAlgorithmException
     * @exception InvalidKeyException
     */

    protected SecretKey engineGenerateSecret(String algorithm)
	throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException
    {
	// Check to make sure that we were given an algorithm
	if (algorithm == null) {
	    throw new NoSuchAlgorithmException(strings[11]);	
	}

	// Get the secret
	byte[] secret = engineGenerateSecret();

	// Generate the appropriate key object based on the algorithm
	if (algorithm.equalsIgnoreCase(strings[14])) {
	    return new DESKey(secret);
	}
	else if (algorithm.equalsIgnoreCase(strings[15]) || algorithm.equalsIgnoreCase(strings[18])) {
	    return new DESedeKey(secret);
	}
	else if (algorithm.equalsIgnoreCase(strings[16])) {
	    int kSize = secret.length;
	    if (kSize >= 56) kSize = 56;
	    return new SecretKeySpec(secret, 0, kSize, strings[16]);
	}
	else if (algorithm.equalsIgnoreCase(strings[13])) {
	    int kSize = secret.length;
	    SecretKeySpec key = null;
	    for (int i=AESVariant.AES_KEYSIZES.length-1; key==null && i>=0; i--) {
		if (kSize >= AESVariant.AES_KEYSIZES[i]) {
		    kSize = AESVariant.AES_KEYSIZES[i];
		    key = new SecretKeySpec(secret, 0, kSize, strings[13]);
		}
	    }
	    if (key != null) {
		return key;
	    }
	    else {
		throw new InvalidKeyException(strings[17]);
	    }
	}
	else if (algorithm.equals(strings[10])) {
	    return new SecretKeySpec(KeyUtil.trimZeroes(secret), strings[10]);
	}
	else {
	    throw new NoSuchAlgorithmException(strings[12]+algorithm);
	}
    }

}
