/*
 * Holds a public key made by the JDK's SunJCE DH key factory and delegates each accessor to it.
 * The constructors differ only in the spec: raw y, p and g, or an X.509 encoding.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * A Diffie-Hellman public key in the standard X.509 encoding, which the JDK's own DH key does.
 */
final class DHPublicKey implements javax.crypto.interfaces.DHPublicKey
{
	// Data Members

	private static final long serialVersionUID = 1L;

	private final javax.crypto.interfaces.DHPublicKey key;

	DHPublicKey(BigInteger y, BigInteger p, BigInteger g) throws InvalidKeyException
	{
		this(new DHPublicKeySpec(y, p, g));
	}

	DHPublicKey(byte[] encoded) throws InvalidKeyException
	{
		this(new X509EncodedKeySpec(encoded));
	}

	private DHPublicKey(KeySpec spec) throws InvalidKeyException
	{
		try
		{
			// Every failure of the lookup or the factory, including a malformed encoding, is
			// rethrown as InvalidKeyException with just the message.
			key = (javax.crypto.interfaces.DHPublicKey) KeyFactory.getInstance("DH", "SunJCE").generatePublic(spec);
		}
		catch (GeneralSecurityException e)
		{
			throw new InvalidKeyException(e.getMessage());
		}
	}

	public BigInteger getY()
	{
		return key.getY();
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
		return "X.509";
	}

	public byte[] getEncoded()
	{
		return key.getEncoded();
	}
}
