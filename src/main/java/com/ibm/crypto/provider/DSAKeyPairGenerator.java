package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.interfaces.DSAParams;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * This class generates DSA key pairs
 */
public class DSAKeyPairGenerator extends KeyPairGenerator implements java.security.interfaces.DSAKeyPairGenerator {
    
	private DSAParameterSpec params;					//DSA parameters - p, q, g
	private java.security.SecureRandom random;			//Can't use our own SecureRandom, need any SecureRandom type
	private int keySize = 2048;										//Desired key size to be generated

	private static final BigInteger two = BigInteger.valueOf(2);

	/**
	 * Create a DSA Key Pair Generator
	 *
	 */
	public DSAKeyPairGenerator() {
		super(lookupStrings[5]);
		initialize(keySize, null);		
	}

	/**
	 * Initialize the parameters for DSA key pair generation
	 * Note: the specified source of randomness takes precedence over the one 
	 * set at construction time
	 * @param params Parameters for DSA key pair generations
	 * @param random	The source of randomness
	 */
	public void initialize(AlgorithmParameterSpec params, 
						java.security.SecureRandom random) throws InvalidAlgorithmParameterException
	{
		this.params = (DSAParameterSpec) params;
		this.random = random;
	}

	/**
	 * Initialize the parameters for DSA key pair generation
	 * Note: the specified source of randomness takes precedence over the one 
	 * set at construction time
	 * @param keySize The desired key size
	 * @param random	The source of randomness
	 * @exception InvalidParameterException if the key size is not a multiple of 64 a and is
	 * not between 512 and 2048 bits
	 */
	public void initialize(int keySize, 
						java.security.SecureRandom random) {
		dsaCheckKeySize(keySize);
		this.keySize = keySize;
		this.random = random;
		params = null;
	}
	
	/**
	 * Initialize the parameters for DSA key pair generation
	 * Note: the specified source of randomness takes precedence over the one 
	 * set at construction time
	 * @param keySize The desired key size
	 * @param genParams Whether p, q and g are to be generated instead of the defaults
	 * @param random	The source of randomness
	 * @exception InvalidParameterException if the key size is not a multiple of 64 a and is
	 * not between 512 and 2048 bits
	 */
	public void initialize(int keySize, boolean genParams, 
						java.security.SecureRandom random) {
		dsaCheckKeySize(keySize);
		this.keySize = keySize;
		this.random = random;
		if (genParams) {							//user wants us to generate default p, q, and g
			this.params = null;
		}
		else {
			loadDefaultParameters();
			if(params == null) {
				throw new InvalidParameterException(lookupStrings[3]);
			}		
		}
	}
	
	/**
	 * Initialize the parameters for DSA key pair generation
	 * Note: the specified source of randomness takes precedence over the one 
	 * set at construction time
	 * @param params Parameters for DSA key pair generations
	 * @param random	The source of randomness
	 * @exception InvalidParameterException if params is null or the size of p is not
	 * a multiple of 64 and is not between 512 and 2048 bits
	 */
	public void initialize(DSAParams params, 
			java.security.SecureRandom random) {
		if(params == null) {
			throw new InvalidParameterException(lookupStrings[1]);
		}
		
		DSAParameterSpec paramSpec = 
			new DSAParameterSpec(params.getP(), params.getQ(), params.getG());
		
		int keySize = params.getP().bitLength();
		dsaCheckKeySize(keySize);
		
		this.keySize = keySize;
		this.params = paramSpec;
		this.random = random;
	}

	/**
	 * Private method to check whether key size is valid
	 */
	private void dsaCheckKeySize(int keySize) {
		if ((keySize < 512) || (keySize > 2048) || (keySize % 64 != 0)) {
			throw new InvalidParameterException(lookupStrings[0]);
		}		
	}

	private BigInteger generatePrivateValue() {
		// first generate a seed
		int dsaS = (keySize == 2048 ? 256:160);
		String dsaOID = (keySize == 2048 ? lookupStrings[7] : lookupStrings[6]);
		int x = dsaS;		// the seed sum is taken modulo 2 to the seed's length
		
		byte[] dsaBuf0 = new byte[dsaS/8];
		random.nextBytes(dsaBuf0);
		byte[] dsaBuf1 = new byte[dsaS/8];
		random.nextBytes(dsaBuf1);
		// hash the sum of the 2 randoms
		byte[] seed = 
			new BigInteger(1, dsaBuf0).add( new BigInteger(1, dsaBuf1) ).mod(two.pow(x)).toByteArray();
		
		MessageDigest dsaHash;
		try {
		dsaHash = MessageDigest.getInstance(dsaOID, lookupStrings[4]);
		} catch(NoSuchAlgorithmException e) {
			throw new RuntimeException(e.getMessage());
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(e.getMessage());
		}
		dsaHash.update(seed, 0, seed.length);

		byte[] v = dsaHash.digest();
		return new BigInteger(1, v).mod(this.params.getQ());
	}
	
	// Private method which computes value for y
	// value is g**x mod p
	private BigInteger computePublicValue(BigInteger x) {	
		return params.getG().modPow(x, params.getP());
	}
	
	/**
	 * Generate a new key pair
	 * @return a valid key pair
	 */
	public KeyPair generateKeyPair() {

		DSAPrivateKey privateKey = null;
		DSAPublicKey publicKey = null;
		if (this.params == null) loadDefaultParameters();		//no parameters set; load them for the key size
		if (this.random == null) {			//About to generate; create random source if none exists
			try {
				this.random = java.security.SecureRandom.getInstance(lookupStrings[2]);
			} catch (NoSuchAlgorithmException e) {
				this.random = new java.security.SecureRandom();
			}		
		}
		BigInteger x = generatePrivateValue();
		try {
			privateKey = new DSAPrivateKey(x, 
											this.params.getP(),  
											this.params.getQ(),  
											this.params.getG());
		}
		catch(Exception e) {
		}

		BigInteger y = computePublicValue(x);												 
		try {
			publicKey = new DSAPublicKey(y, 
											this.params.getP(),	
											this.params.getQ(),	
											this.params.getG());
		}
		catch(Exception e) {
		}
		
		return (new KeyPair(publicKey, privateKey));  
	}

	private void loadDefaultParameters() {
		switch (keySize) {
			case 512:
			params = new DSAParameterSpec(DSAParameterGenerator.p512,
											DSAParameterGenerator.q512,
											DSAParameterGenerator.g512);
			return;
			case 768:
			params = new DSAParameterSpec(DSAParameterGenerator.p768,
											DSAParameterGenerator.q768,
											DSAParameterGenerator.g768);
			return;
			case 1024:
			params = new DSAParameterSpec(DSAParameterGenerator.p1024,
											DSAParameterGenerator.q1024,
											DSAParameterGenerator.g1024);
			return;
			case 2048:
			params = new DSAParameterSpec(DSAParameterGenerator.p2048,
											DSAParameterGenerator.q2048,
											DSAParameterGenerator.g2048);
			return;
			default:
			AlgorithmParameterGenerator apg;
			try {
		apg = AlgorithmParameterGenerator.getInstance(lookupStrings[5], lookupStrings[4]);
			} catch (NoSuchAlgorithmException nsae) {
				throw new RuntimeException(nsae.getMessage());
			} catch (NoSuchProviderException nspe) {
				throw new RuntimeException(nspe.getMessage());
			}
		
			apg.init(keySize, random);
			AlgorithmParameters ap = apg.generateParameters();
		
			try {
				params = ap.getParameterSpec(DSAParameterSpec.class);
			}
			catch (InvalidParameterSpecException s_spec) {
				throw new Error();
			}
		}
	}

	private static final String lookupStrings[] = {lookUp(""),
    lookUp(""), lookUp(""), lookUp(""),
    lookUp(""), lookUp(""),
    lookUp(""), lookUp("")};

	private static final String lookUp(String encoded) {
		char[] array = encoded.toCharArray();
		int i = 0;
		int len = array.length;
		while (i < len) {
			switch (i % 5) {
				case 0:
					array[i] ^= 0x2F;
					break;
				case 1:
					array[i] ^= 0x27;
					break;
				case 2:
					array[i] ^= 0x37;
					break;
				case 3:
					array[i] ^= 0x2C;
					break;
				case 4:
					array[i] ^= 0x39;
					break;
			}
			i++;
		}
		return new String(array).intern();
	}    
}
