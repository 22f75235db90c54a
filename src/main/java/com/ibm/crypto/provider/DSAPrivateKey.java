package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

final class DSAPrivateKey extends PrivateKeyInfo implements java.security.interfaces.DSAPrivateKey, Serializable {

    static final long serialVersionUID = 6681063074876594473L;

    /**
     *  The private key value X.
     *  @serial
     */
    private BigInteger x;

    

    /**
     * Construct a DSA private key from its 4 intrinsic components.
     * This is of use when a binary rrepresentation of the key is not
     * available, but its components are.
     */
    public DSAPrivateKey(BigInteger x, BigInteger p,
    		BigInteger q, BigInteger g) 
    	throws InvalidKeyException {
    	this.x = x;

    	/* Construct the AlgorithmId */
    	algid = new AlgIdDSA(p, q, g);
						 
    	/* Construct the keyBits */
    	try {
    		DerValue val = new DerValue(DerValue.tag_Integer, x.toByteArray());
    		key = val.toByteArray();

    		encode();
    	} catch (IOException e) {
    		throw new InvalidKeyException(messagePrefix +
    				e.getMessage());
    	}
    }

    /**
     * Construct a DSA private key given its DER encoding.
     */
    public DSAPrivateKey(byte[] binKey)
	throws InvalidKeyException {
    	try {
    		decode(binKey);
    	} catch (IOException e) {
    		throw new InvalidKeyException(e.getMessage());
    	}
    }

    /** 
     * Return the DSA parameters needed for the private key.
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
     * Return the private key value X.
     */
    public BigInteger getX() {
	return x;
    }

     /**
     * Parse the key bits.
     *
     * @exception IOException on error.
     */
    protected void parseKeyBits() 
	throws IOException {
    	DerInputStream inStream = new DerInputStream(key);
    	try {
    		x = inStream.getInteger();

    	} catch (IOException e) {
    		throw new IOException(e.getMessage());
    	}
    }

    private static final String messagePrefix = "".intern();
}
