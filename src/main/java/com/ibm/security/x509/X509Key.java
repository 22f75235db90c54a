/*
 * Converts between algid and key and the stored X.509 encoding. encode builds encodedKey from the
 * fields. decode fills the fields from an encoding and then hands key to the subclass's
 * parseKeyBits. getEncoded returns encodedKey, so encode or decode must run before it.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PublicKey;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

/**
 * A public key in its X.509 encoding: SEQUENCE { AlgorithmIdentifier, BIT STRING key }.
 */
public abstract class X509Key implements PublicKey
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
		// The key is whole bytes, so the BIT STRING gets a leading unused-bits byte of 0 before
		// the key bytes; a 128-byte key becomes 129 bytes of contents.
		byte[] bits = new byte[key.length + 1];	// no unused bits
		System.arraycopy(key, 0, bits, 1, key.length);
		DerOutputStream out = new DerOutputStream();
		out.write(algid.encode());
		out.write(DerValue.tag_BitString, bits);
		encodedKey = new DerValue(DerValue.tag_Sequence, out.toByteArray()).toByteArray();
	}

	/**
	 * Reads algid and key from the encoding, then the key bits.
	 */
	public void decode(byte[] encoded) throws InvalidKeyException
	{
		try
		{
			DerInputStream in = new DerInputStream(encoded);
			DerValue[] parts = in.getSequence(2);
			// Only exactly two elements are accepted, with no bytes after the SEQUENCE.
			if (parts.length != 2 || in.available() != 0)
				throw new IOException("Not an X.509 public key");
			algid = AlgIdDSA.parse(parts[0]);
			key = parts[1].getBitString();
		}
		catch (IOException e)
		{
			// Every parsing failure comes out as an InvalidKeyException carrying the same message.
			throw new InvalidKeyException(e.getMessage());
		}
		// Set only after parsing succeeds but before parseKeyBits, so a failure there leaves the
		// new fields in place.
		encodedKey = encoded.clone();
		parseKeyBits();
	}

	protected abstract void parseKeyBits() throws InvalidKeyException;

	public String getAlgorithm()
	{
		return algid.getName();
	}

	public String getFormat()
	{
		return "X.509";
	}

	public byte[] getEncoded()
	{
		return encodedKey.clone();
	}
}
