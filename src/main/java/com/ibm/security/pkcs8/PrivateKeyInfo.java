/*
 * Converts between the fields algid and key and the stored PKCS#8 encoding in both directions.
 * encode builds encodedKey from the fields. decode fills the fields from an encoding and then lets
 * the subclass interpret key in parseKeyBits. getEncoded returns encodedKey, so encode or decode
 * must have run first.
 */
package com.ibm.security.pkcs8;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;

/**
 * A private key in its PKCS#8 encoding: SEQUENCE { INTEGER 0, AlgorithmIdentifier, OCTET STRING key }.
 */
public abstract class PrivateKeyInfo implements PrivateKey
{
	// Data Members

	private static final long serialVersionUID = 1L;

	/** The algorithm identifier with its parameters. */
	protected AlgIdDSA algid;

	/** The key bits. */
	protected byte[] key;

	private byte[] encodedKey;

	/**
	 * Makes the encoding from algid and key.
	 */
	public void encode() throws IOException
	{
		DerOutputStream out = new DerOutputStream();
		// Version 0, the only version decode accepts.
		out.putInteger(BigInteger.ZERO);
		out.write(algid.encode());
		out.putOctetString(key);
		encodedKey = new DerValue(DerValue.tag_Sequence, out.toByteArray()).toByteArray();
	}

	/**
	 * Reads algid and key from the encoding, then the key bits. Attributes after the key are passed over.
	 */
	public void decode(byte[] encoded) throws IOException
	{
		DerInputStream in = new DerInputStream(encoded);
		DerValue[] parts = in.getSequence(3);
		// Three or more elements are accepted, the version must be zero, and no bytes may follow
		// the outer SEQUENCE.
		if (parts.length < 3 || in.available() != 0 || parts[0].getInteger().signum() != 0)
			throw new IOException("Not a PKCS#8 private key");
		algid = AlgIdDSA.parse(parts[1]);
		key = parts[2].getOctetString();
		// The fields are set before parseKeyBits runs, so a failure there leaves them holding the
		// new values.
		encodedKey = encoded.clone();
		parseKeyBits();
	}

	protected abstract void parseKeyBits() throws IOException;

	public String getAlgorithm()
	{
		return algid.getName();
	}

	public String getFormat()
	{
		return "PKCS#8";
	}

	public byte[] getEncoded()
	{
		return encodedKey.clone();
	}
}
