/*
 * Holds a public point and its curve as a key made by SunEC's EC key factory. Both constructors
 * pass a spec to jdkKey, and each accessor reads from the result.
 */
package com.ibm.crypto.provider;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * An EC public key in the standard X.509 encoding, which the JDK's own EC key does.
 */
final class ECPublicKey implements java.security.interfaces.ECPublicKey
{
	// Data Members

	private static final long serialVersionUID = 1L;

	private final java.security.interfaces.ECPublicKey key;

	ECPublicKey(byte[] encoded) throws InvalidKeyException
	{
		try
		{
			key = jdkKey(new X509EncodedKeySpec(encoded));
		}
		catch (GeneralSecurityException e)
		{
			// An X.509 encoding SunEC cannot parse surfaces as InvalidKeyException.
			throw new InvalidKeyException(e.getMessage());
		}
	}

	ECPublicKey(ECPoint w, ECParameterSpec params) throws InvalidParameterSpecException
	{
		try
		{
			key = jdkKey(new ECPublicKeySpec(w, params));
		}
		catch (GeneralSecurityException e)
		{
			// A point and parameters SunEC rejects surface as InvalidParameterSpecException, with
			// only the message kept.
			throw new InvalidParameterSpecException(e.getMessage());
		}
	}

	private static java.security.interfaces.ECPublicKey jdkKey(KeySpec spec) throws GeneralSecurityException
	{
		// The factory is looked up on every construction; if SunEC is missing, the resulting
		// exception reaches the catch of the calling constructor.
		return (java.security.interfaces.ECPublicKey) KeyFactory.getInstance("EC", "SunEC").generatePublic(spec);
	}

	public ECPoint getW()
	{
		return key.getW();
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
		return "X.509";
	}

	public byte[] getEncoded()
	{
		// The encoding comes from the wrapped key and matches the X.509 format reported above.
		return key.getEncoded();
	}
}
