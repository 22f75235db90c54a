/*
 * A JCA provider whose constructor fills its property table with entries of the form
 * type.algorithm mapped to a class name. When getInstance asks this provider for a service, the
 * JCA loads the named class and creates an instance. The table is complete once the constructor
 * returns.
 */
package com.ibm.crypto.provider;

import java.security.CodeSource;
import java.security.Provider;

/**
 * The provider: it registers the services of this package with the JCA.
 * Install it with <code>Security.addProvider(new IBMJCE())</code>.
 */
public final class IBMJCE extends Provider
{
	// Data Members

	private static final long serialVersionUID = 1L;

	/**
	 * Must end in a dot so that PACKAGE + "AESCipher" gives the fully qualified name
	 * com.ibm.crypto.provider.AESCipher.
	 */
	private static final String PACKAGE = "com.ibm.crypto.provider.";

	public IBMJCE()
	{
		// The name given here is what Security.getProvider and getInstance calls that name a
		// provider match.
		super("IBMJCE", "1.0", "IBMJCE provider: ciphers, MACs, key generators and factories, "
				+ "key agreements, signatures, parameters and digests");

		// Each key is the service type and the algorithm, as in MessageDigest.getInstance("MD5",
		// provider) in the example; the value names the class to create.
		put("MessageDigest.MD5", PACKAGE + "MD5old");

		// Cipher names carry no mode or padding; the JCA hands those parts of a requested
		// transformation to the created class.
		put("Cipher.AES", PACKAGE + "AESCipher");
		put("Cipher.AESWrap", PACKAGE + "AESWrapCipher");
		put("Cipher.DES", PACKAGE + "DESCipher");
		put("Cipher.DESede", PACKAGE + "DESedeCipher");
		put("Cipher.Blowfish", PACKAGE + "BlowfishCipher");
		put("Cipher.MARS", PACKAGE + "Mars");
		put("Cipher.SEAL", PACKAGE + "Seal");
		put("Cipher.PBEWithMD5AndTripleDES", PACKAGE + "PBEWithMD5AndTripleDESCipher");
		put("Cipher.PBEWithMD2AndTripleDES", PACKAGE + "PBEWithMD2AndTripleDESCipher");
		put("Cipher.PBEWithSHA1AndTripleDES", PACKAGE + "PBEWithSHA1AndTripleDESCipher");
		put("Cipher.PBEWithMD2AndDES", PACKAGE + "PBEWithMD2AndDESCipher");
		put("Cipher.PBEWithMD5AndDES", PACKAGE + "PBEWithMD5AndDESCipher");
		put("Cipher.PBEWithSHA1AndDES", PACKAGE + "PBEWithSHA1AndDESCipher");

		// Parameter objects for the three matching ciphers.
		put("AlgorithmParameters.AES", PACKAGE + "AESParameters");
		put("AlgorithmParameters.DES", PACKAGE + "DESParameters");
		put("AlgorithmParameters.DESede", PACKAGE + "DESedeParameters");

		put("Mac.HmacMD2", PACKAGE + "HmacMD2");
		put("Mac.HmacSHA1", PACKAGE + "HmacSHA1");
		put("Mac.HmacSHA224", PACKAGE + "HmacSHA224");
		put("Mac.HmacSHA256", PACKAGE + "HmacSHA256");
		put("Mac.HmacSHA384", PACKAGE + "HmacSHA384");
		put("Mac.HmacSHA512", PACKAGE + "HmacSHA512");

		put("KeyGenerator.HmacMD2", PACKAGE + "HmacMD2KeyGenerator");
		put("KeyGenerator.HmacMD5", PACKAGE + "HmacMD5KeyGenerator");
		put("KeyGenerator.HmacSHA1", PACKAGE + "HmacSHA1KeyGenerator");
		put("KeyGenerator.HmacSHA224", PACKAGE + "HmacSHA224KeyGenerator");
		put("KeyGenerator.HmacSHA256", PACKAGE + "HmacSHA256KeyGenerator");
		put("KeyGenerator.HmacSHA384", PACKAGE + "HmacSHA384KeyGenerator");
		put("KeyGenerator.HmacSHA512", PACKAGE + "HmacSHA512KeyGenerator");
		put("KeyGenerator.DES", PACKAGE + "DESKeyGenerator");
		put("KeyGenerator.DESede", PACKAGE + "DESedeKeyGenerator");
		put("KeyGenerator.MARS", PACKAGE + "MarsKeyGenerator");
		put("KeyGenerator.SEAL", PACKAGE + "SealKeyGenerator");
		put("KeyGenerator.TlsRsaPremasterSecret", PACKAGE + "TlsRsaPremasterSecretGenerator");

		put("SecretKeyFactory.DES", PACKAGE + "DESKeyFactory");
		put("SecretKeyFactory.DESede", PACKAGE + "DESedeKeyFactory");
		put("SecretKeyFactory.PKCS5DerivedKey", PACKAGE + "PKCS5DerivedKeyFactory");

		put("KeyFactory.DSA", PACKAGE + "DSAKeyFactory");
		put("KeyFactory.EC", PACKAGE + "ECKeyFactory");
		put("KeyFactory.DH", PACKAGE + "DHKeyFactory");

		put("KeyAgreement.ECDH", PACKAGE + "ECDHKeyAgreement");
		put("KeyAgreement.DiffieHellman", PACKAGE + "DHKeyAgreement");

		put("Signature.SHA1withDSA", PACKAGE + "SHA1withDSA");
		put("Signature.DatawithDSA", PACKAGE + "DatawithDSA");
		put("Signature.SHA1withECDSA", PACKAGE + "SHA1withECDSA");
	}

	/**
	 * The self-check of the service classes: true when the class was loaded from the same
	 * code source as this provider.
	 */
	public static boolean isAllowed(Class<?> c)
	{
		// Compares the code source of this class with that of c. If this class has no code source,
		// every class gives false, and so does a class loaded from another jar or directory.
		CodeSource own = IBMJCE.class.getProtectionDomain().getCodeSource();
		return own != null && own.equals(c.getProtectionDomain().getCodeSource());
	}
}
