/*
 * Wraps a private key built by the JDK's SunJCE DH key factory and passes every query on to it, so
 * the values and the encoding are the JDK's. The public constructors differ only in the key spec
 * they build.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;

/**
 * A Diffie-Hellman private key in the standard PKCS#8 encoding, which the JDK's own DH key does.
 */
final class DHPrivateKey implements javax.crypto.interfaces.DHPrivateKey
{
	// Data Members

	private static final long serialVersionUID = 1L;

	private final javax.crypto.interfaces.DHPrivateKey key;

	DHPrivateKey(BigInteger x, BigInteger p, BigInteger g) throws InvalidKeyException
	{
		this(new DHPrivateKeySpec(x, p, g));
	}

	DHPrivateKey(byte[] encoded) throws InvalidKeyException
	{
		this(new PKCS8EncodedKeySpec(encoded));
	}

	private DHPrivateKey(KeySpec spec) throws InvalidKeyException
	{
		try
		{
			// Any failure here, such as bad values, a malformed encoding or SunJCE not being
			// installed, becomes InvalidKeyException carrying only the original message.
			key = (javax.crypto.interfaces.DHPrivateKey) KeyFactory.getInstance("DH", "SunJCE").generatePrivate(spec);
		}
		catch (GeneralSecurityException e)
		{
			throw new InvalidKeyException(e.getMessage());
		}
	}

	public BigInteger getX()
	{
		return key.getX();
	}

	public DHParameterSpec getParams()
	{
		return key.getParams();
	}

	public String getAlgorithm()
	{
		return "DH";
	}

	public String getFormat()
	{
		// Matches the encoding that getEncoded returns from the wrapped key.
		return "PKCS#8";
	}

	public byte[] getEncoded()
	{
		return key.getEncoded();
	}
}
