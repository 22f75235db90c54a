/*
 * Wraps a private key produced by the SunEC EC key factory and forwards every query to it. Either
 * constructor builds a key spec and goes through jdkKey.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * An EC private key in the standard PKCS#8 encoding, which the JDK's own EC key does.
 */
final class ECPrivateKey implements java.security.interfaces.ECPrivateKey
{
	// Data Members

	private static final long serialVersionUID = 1L;

	private final java.security.interfaces.ECPrivateKey key;

	ECPrivateKey(byte[] encoded) throws InvalidKeyException
	{
		try
		{
			key = jdkKey(new PKCS8EncodedKeySpec(encoded));
		}
		catch (GeneralSecurityException e)
		{
			// An encoding SunEC cannot parse is reported as InvalidKeyException.
			throw new InvalidKeyException(e.getMessage());
		}
	}

	ECPrivateKey(BigInteger s, ECParameterSpec params) throws InvalidParameterSpecException
	{
		try
		{
			key = jdkKey(new ECPrivateKeySpec(s, params));
		}
		catch (GeneralSecurityException e)
		{
			// A scalar and parameters SunEC rejects are reported as InvalidParameterSpecException
			// instead, with only the message kept.
			throw new InvalidParameterSpecException(e.getMessage());
		}
	}

	private static java.security.interfaces.ECPrivateKey jdkKey(KeySpec spec) throws GeneralSecurityException
	{
		// The factory is looked up on every construction; if SunEC is absent, the resulting
		// exception reaches the catch of the calling constructor.
		return (java.security.interfaces.ECPrivateKey) KeyFactory.getInstance("EC", "SunEC").generatePrivate(spec);
	}

	public BigInteger getS()
	{
		return key.getS();
	}

	public ECParameterSpec getParams()
	{
		return key.getParams();
	}

	public String getAlgorithm()
	{
		return "EC";
	}

	public String getFormat()
	{
		return "PKCS#8";
	}

	public byte[] getEncoded()
	{
		// The encoding comes from the wrapped key and matches the PKCS#8 format reported above.
		return key.getEncoded();
	}
}
