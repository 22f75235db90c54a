package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

final class DSAPublicKey extends X509Key implements java.security.interfaces.DSAPublicKey, Serializable {

	static final long serialVersionUID = -2034453286688059956L;

	/**
     *  The public key value Y.
     *  @serial
     */
	
    private BigInteger y;
    

	/**
     * Construct a DSA public key, given its value Y and the
     * three DSA algorithm parameters.
     */
    public DSAPublicKey(BigInteger y, BigInteger p, BigInteger q, BigInteger g)
	throws InvalidKeyException {
	this.y = y;

	/* Create the AlgorithmIdentifier */
	algid = new AlgIdDSA(p, q, g);

	/* Create the keyBits */
	try {
	    DerValue val = new DerValue(DerValue.tag_Integer, y.toByteArray());
	    key = val.toByteArray();

	    encode();
	} catch (IOException e) {
	    throw new InvalidKeyException(messages[2] +
					  e.getMessage());
	}
    }

    /**
     * Construct a DSA public key from its DER rendering, as
     * contained within the X.509 public-key data structure.
     */
    public DSAPublicKey(byte[] binKey)
	throws InvalidKeyException {
	decode(binKey);
    }

    /**
     * Return the public key value Y.
     */
    public BigInteger getY() {
	return y;
    }

    /** 
     * Return the DSA parameters needed for the public key.
     */
    public DSAParams getParams()
    {
    	DSAParams dsaparams;
    	AlgorithmParameters algParameters;
    	DSAParameterSpec dsaparamspec;


    	try {
    		if (algid instanceof DSAParams)
    			dsaparams = (DSAParams)algid;

    		else {
    			algParameters = algid.getAlgParameters();
    			if (algParameters == null) {
    				return null;
    			}
    			dsaparamspec = algParameters.getParameterSpec(DSAParameterSpec.class);
    			return dsaparamspec;
    		}
    	} catch (InvalidParameterSpecException e) {
    		return null;
    	}

    	return dsaparams;
    }

    /**
     * Parse the key bits.
     *
     * @exception InvalidKeyException on error.
     */
    protected void parseKeyBits()
	throws InvalidKeyException {
    	try {
    		DerInputStream inStream = new DerInputStream(key);
    		y = inStream.getInteger();
    	} catch (IOException e) {
    		throw new InvalidKeyException(messages[1] +
    				e.getMessage());
    	}
    }

    /**
     * Returns a printable representation of this key.
     */

    public String toString()
    {
	return (messages[0] + y.toString() + "\n");
    }

    private static final String[] messages;
    static {
    	String[] strings = { 
    			"".intern(), 
    			"".intern(), 
    			"".intern() 
    	}; 
    	messages = strings; 

    }
}
