/*
 * Holds the DSA domain parameters and converts them to and from the algorithm identifier. parse
 * checks the object identifier against DSA_OID and reads three integers. encode writes the same
 * structure back. The getters expose p, q and g both for DSAParams and for getAlgParameters.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.util.Arrays;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

/**
 * The DSA algorithm identifier with its parameters p, q and g:
 * SEQUENCE { OBJECT IDENTIFIER 1.2.840.10040.4.1, SEQUENCE { INTEGER p, INTEGER q, INTEGER g } }.
 */
public final class AlgIdDSA implements DSAParams
{
	// Data Members

	/** The DER encoding of the DSA object identifier 1.2.840.10040.4.1. */
	private static final byte[] DSA_OID = { 0x06, 0x07, 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x38, 0x04, 0x01 };

	private final BigInteger p;
	private final BigInteger q;
	private final BigInteger g;

	public AlgIdDSA(BigInteger p, BigInteger q, BigInteger g)
	{
		this.p = p;
		this.q = q;
		this.g = g;
	}

	/**
	 * Reads a DSA algorithm identifier.
	 */
	public static AlgIdDSA parse(DerValue value) throws IOException
	{
		// The value is re-encoded so that a fresh stream can open it as a SEQUENCE; getSequence
		// throws if it is anything else.
		DerValue[] parts = new DerInputStream(value.toByteArray()).getSequence(2);
		// The whole first element, tag and length included, must match DSA_OID byte for byte, and
		// exactly one parameters element must follow it, so an identifier without parameters is
		// refused.
		if (parts.length != 2 || !Arrays.equals(DSA_OID, parts[0].toByteArray()))
			throw new IOException("Not a DSA algorithm identifier with parameters");
		DerValue[] pqg = new DerInputStream(parts[1].toByteArray()).getSequence(3);
		if (pqg.length != 3)
			throw new IOException("DSA parameters are p, q and g");
		// Each getInteger checks the INTEGER tag, so an element of the wrong type throws here.
		return new AlgIdDSA(pqg[0].getInteger(), pqg[1].getInteger(), pqg[2].getInteger());
	}

	public byte[] encode() throws IOException
	{
		DerOutputStream pqg = new DerOutputStream();
		pqg.putInteger(p);
		pqg.putInteger(q);
		pqg.putInteger(g);
		DerOutputStream out = new DerOutputStream();
		// DSA_OID already holds its own tag and length, so it is copied as is rather than wrapped
		// again.
		out.write(DSA_OID);
		out.write(DerValue.tag_Sequence, pqg.toByteArray());
		// Order matters: the identifier comes first, then the parameters SEQUENCE, and both go
		// inside the outer SEQUENCE.
		return new DerValue(DerValue.tag_Sequence, out.toByteArray()).toByteArray();
	}

	public String getName()
	{
		return "DSA";
	}

	/**
	 * The parameters as the JDK's AlgorithmParameters DSA, or null if it can't take them.
	 */
	public AlgorithmParameters getAlgParameters()
	{
		try
		{
			// Lookup by name takes the most preferred installed provider that has DSA parameters;
			// a missing algorithm and a rejected spec both end in null.
			AlgorithmParameters parameters = AlgorithmParameters.getInstance(getName());
			parameters.init(new DSAParameterSpec(p, q, g));
			return parameters;
		}
		catch (GeneralSecurityException e)
		{
			return null;
		}
	}

	public BigInteger getP()
	{
		return p;
	}

	public BigInteger getQ()
	{
		return q;
	}

	public BigInteger getG()
	{
		return g;
	}
}
