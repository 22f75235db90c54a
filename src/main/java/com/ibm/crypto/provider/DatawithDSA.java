package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.DSAParams;

/** This class implements DSS/DSA signatures over data that is passed in
 * directly; no hash is computed and at most the first 20 bytes of the
 * data are used.
 *
 */
public class DatawithDSA
	extends SignatureSpi
  {


    /** Caching the signature mode */
    private int mode = MODE_NONE;


    /** The public key to verify */
    private BigInteger y;

    /** The private key to sign with */
    private BigInteger x;

    /** The DSS/DSA algorithm parameters P,Q,G */
    private BigInteger pName;
    private BigInteger qName;
    private BigInteger gName;

    private DSAParams params;
    
    /** Specifies the modes */
    private static final int MODE_NONE    = 0;
    private static final int MODE_SIGN    = 1;
    private static final int MODE_VERIFY  = 2;

    /** The buffer for updating */
    private static final int BUFFER_SIZE = 256;
    private int bytesOnBuffer = 0;
    private byte[] buffer = new byte[BUFFER_SIZE];
    
  /** Creates a DSA signature engine.
   *
   */
  public DatawithDSA()
  	throws NoSuchAlgorithmException, NoSuchProviderException {
  }


  // We do not need any parameters.
  
  /** This method is required by the abstract class SignatureSpi but is
   * not supported and always throws an UnsupportedOperationException.
   * DSS/DSA does not use any parameters.
   *
   * @param param The name of the parameter
   */
  protected Object engineGetParameter(String param)
	throws InvalidParameterException {
		throw new UnsupportedOperationException();
	}


  // Initializing the engine.
  
  /** Sets the private key and the mode for signing.
    *
    * @param key The private key for signing
    * @exception InvalidKeyException if 'key' is not a instance of 'DSAPrivateKey'
    * or has no DSA parameters
    */
  protected void engineInitSign(
  				PrivateKey key)
	throws InvalidKeyException {
	if (!(key instanceof java.security.interfaces.DSAPrivateKey)) {
	    throw new InvalidKeyException(strings[2] + key);
	}
	mode = MODE_SIGN;

	java.security.interfaces.DSAPrivateKey dsaKey = (java.security.interfaces.DSAPrivateKey) key;

	x  = dsaKey.getX();
	params = dsaKey.getParams();
	if (params == null) {
	    throw new InvalidKeyException(strings[1]);
	}
    	pName = params.getP();
    	qName = params.getQ();
	gName = params.getG();
  	bytesOnBuffer = 0;
  }


  /** Sets the public key and the mode for verifying.
   *
   * @param key The public key to verify with
   * @exception InvalidKeyException if 'key' is not a instance of 'DSAPublicKey'
   * or has no DSA parameters
   */
  protected void engineInitVerify(
  				PublicKey key)
	throws InvalidKeyException {
	if (!(key instanceof java.security.interfaces.DSAPublicKey)) {
	   throw new InvalidKeyException(strings[3] + key);
	}
	mode = MODE_VERIFY;

	java.security.interfaces.DSAPublicKey dsaKey = (java.security.interfaces.DSAPublicKey) key;

	y = dsaKey.getY();

	params = dsaKey.getParams();
	if (params == null) {
	    throw new InvalidKeyException(strings[1]);
	}
	pName = params.getP();
	qName = params.getQ();
	gName = params.getG();
	bytesOnBuffer = 0;
  }

  /** This method is required by the abstract class SignatureSpi but is
   * not supported and always throws an UnsupportedOperationException.
   * DSS/DSA does not use any parameters.
   *
   * @param param The name of the parameter
   * @param value The value of the parameter
   */
  protected void engineSetParameter(String param, Object value)
	throws InvalidParameterException {
	throw new UnsupportedOperationException();
  }

  /** This method gets, as input, a, and computes the inverse
   * of a, modulo b (a^-1 (mod b)).
   *
   */
  private BigInteger inverseMod(BigInteger a, BigInteger b) {
  	BigInteger u1 = BigInteger.ONE;
  	BigInteger u2 = BigInteger.ZERO;
  	BigInteger q, tmp;
  	BigInteger u3 = b;
  	BigInteger v3 = a;

  	do {
		q = u3.divide(v3);
		tmp = u3.subtract(q.multiply(v3));
		u3 = v3;
		v3 = tmp;

		tmp = u2.subtract(q.multiply(u1));
		u2 = u1;
		u1 = tmp;
	} while (v3.compareTo(BigInteger.ZERO) > 0);

	return (u2.mod(b));
  }

  /** Signs the data and returns the signature elements r and s
   * as a DER encoded sequence of two integers.
   *
   * @return the DER encoding of the signature elements r and s
   */
  protected byte[] engineSign()
	throws SignatureException {
	byte[] sdata;
	int sdatasize = 20;

	if (bytesOnBuffer   >= sdatasize) {
		sdata = new byte[sdatasize];
            	System.arraycopy(buffer, 0, sdata, 0, sdatasize);
	} else {
		sdata = new byte[bytesOnBuffer];
		System.arraycopy(buffer, 0, sdata, 0, bytesOnBuffer  );
	}
	bytesOnBuffer = 0;	    

	BigInteger dataInt;
	BigInteger k, kinv;
      	BigInteger[] rs = new BigInteger[2];
	int k_Bitlength;

	// Generate a random element k, and
	// compute a solution for k*s = data + x*r

	java.security.SecureRandom skRandom = new java.security.SecureRandom();

	// Generate k
	do {
		k_Bitlength = qName.bitLength();
		k = new BigInteger(k_Bitlength, skRandom);

	} while ((k.compareTo(qName) >= 0) || (k.compareTo(BigInteger.ONE) <= 0));

	kinv = inverseMod(k, qName); // Compute kinv. The NEED for k*s = data + x*r

	// Compute r =  (g^k MOD p) MOD q
	rs[0] = gName.modPow(k, pName).mod(qName);

	// Compute s = (data + x*r) * kinv (MOD q)
	dataInt = new BigInteger(1, sdata);
	rs[1] = (dataInt.add(x.multiply(rs[0]))).multiply(kinv).mod(qName);

	try {
		DerOutputStream rValue = new DerOutputStream(100);
		rValue.putInteger(rs[0]);
		rValue.putInteger(rs[1]);

		DerValue sequence = new DerValue(DerValue.tag_Sequence, rValue.toByteArray());
		return sequence.toByteArray();
	} catch (IOException e) {
		throw new SignatureException(strings[9]);
	}
  }


  /** Updates the data to be signed or verified using the specified byte.
   *
   * @param b the byte to update the data to be signed or verified.
   * @exception SignatureException  If the object has not been initialized properly.
   */
  protected void engineUpdate(byte b)
	throws SignatureException {
	if (buffer.length <= (bytesOnBuffer + 1)) { // Allocate more length for buffer, if necessary
		byte[] oldBuffer = buffer;
	    	buffer = new byte[bytesOnBuffer + BUFFER_SIZE];
		System.arraycopy(oldBuffer, 0, buffer, 0, bytesOnBuffer);
	}
	buffer[bytesOnBuffer] = b;
	bytesOnBuffer++;
  }


  /** Updates the data to be signed or verified, using the specified
   * array of bytes, starting at the specified offset.
   *
   * @param b the array of bytes
   * @param off the offset to start from in the array of bytes
   * @param len the number of bytes to use, starting at offset
   * @exception SignatureException
   */
  protected void engineUpdate(byte[] b, int off, int len)
	throws SignatureException {
	if (buffer.length <= (bytesOnBuffer + len)) { // Allocate more length for buffer, if necessary
		byte[] oldBuffer = buffer;
	    	buffer = new byte[bytesOnBuffer + len + BUFFER_SIZE];
		System.arraycopy(oldBuffer, 0, buffer, 0, bytesOnBuffer);
	}
	System.arraycopy(b, off, buffer, bytesOnBuffer, len);
        bytesOnBuffer += len;
  }


  /** Verifies the encoded DSS/DSA signature using the public key
   * as instantiated earlier.
   *
   * @param signature The signature to verify
   * @return True if the signature was verified, false if not
   */
  protected boolean engineVerify(byte[] signature)
	throws SignatureException {

  	BigInteger signInt, verifInt;
  	BigInteger r, s, u1, u2;
	byte[] sdata;

	// Extract the two DSA signature elements r and s
  	try {
		DerInputStream str = new DerInputStream(signature);
		DerValue[] derSequence = str.getSequence(2);

		r = derSequence[0].getInteger();
		s = derSequence[1].getInteger();
	} catch (IOException e) {
		throw new SignatureException(strings[0] + e);
	}

    	int sdatasize = 20;

    	if (bytesOnBuffer >= sdatasize) {
        	sdata = new byte[sdatasize];
        	System.arraycopy(buffer, 0, sdata, 0, sdatasize);
    	} else {
    		if (bytesOnBuffer == 0) return false;
            	sdata = new byte[bytesOnBuffer];
            	System.arraycopy(buffer, 0, sdata, 0, bytesOnBuffer);
    	}
    	bytesOnBuffer = 0;
  	if (r.compareTo(BigInteger.ZERO) <= 0) return false;
  	if (s.compareTo(BigInteger.ZERO) <= 0) return false;
        if (r.compareTo(qName) >= 0) return false;
        if (s.compareTo(qName) >= 0) return false;
        signInt = new BigInteger(1,  sdata); // the data to verify

	// Compute w = (s)^-1 (mod q)
	BigInteger w = s.modInverse(qName);

	// Compute u1 = ( data * w ) mod q
	u1 = (signInt.multiply(w)).mod(qName);

	// Compute u2 = (r * w) mod q
	u2 = (r.multiply(w)).mod(qName);

	// Compute v, v = ( ( (g^u1) * (y^u2) ) mod p ) mod q 
       	verifInt = (gName.modPow(u1, pName).multiply(y.modPow(u2, pName))).mod(pName).mod(qName);

	return (verifInt.compareTo(r) == 0);
  }


  /** Returns a string representation of this signature object.
   *
   * @return a string representation of this signature object.
   */
  public String toString() {

  	StringBuffer ret = new StringBuffer(128);

	ret.append(strings[8]);
	ret.append(modeNames[mode]);
	ret.append(')');

	if (mode == MODE_NONE) return ret.toString();

	ret.append(strings[4]);
	ret.append(strings[5]);
	ret.append(pName.toString(16));
	ret.append(strings[4]);
	ret.append(strings[6]);
	ret.append(qName.toString(16));
	ret.append(strings[4]);
	ret.append(strings[7]);
	ret.append(gName.toString(16));
	ret.append("\n");

	return ret.toString();
    }

    private static final String[] modeNames;
    private static final String[] strings;

   static {
	
	String[] decoded = { 
			DatawithDSA.xorDecode(toXorChars("")),
			DatawithDSA.xorDecode(toXorChars("")), 
	    		DatawithDSA.xorDecode(toXorChars("")),
	    		DatawithDSA.xorDecode(toXorChars("")),
	    		DatawithDSA.xorDecode(toXorChars("")),
	    		DatawithDSA.xorDecode(toXorChars("")), 
	    		DatawithDSA.xorDecode(toXorChars("")), 
	    		DatawithDSA.xorDecode(toXorChars("")),
	    		DatawithDSA.xorDecode(toXorChars("")), 
	    		DatawithDSA.xorDecode(toXorChars(""))
	    		};
	    strings = decoded; 

	    // The names correspondant to the constants of algorithm modes
	    String[] names = new String[3];
	    names[MODE_NONE] = DatawithDSA.xorDecode(toXorChars(""));
	    names[MODE_SIGN] = DatawithDSA.xorDecode(toXorChars(""));
	    names[MODE_VERIFY] = DatawithDSA.xorDecode(toXorChars(""));
	    modeNames = names;
    }

	
	private static char[] toXorChars(String s) {
		char[] ret = s.toCharArray();
		if (ret.length < 2) ret[0] ^= 18;
		return ret;
	}
	
	private static String xorDecode(char[] b) {
		char[] val = b;
		int len = val.length;
		
		for (int i = 0; i < len; i++) {
			switch (i % 5) {
				case 0 : val[i] ^= 63; break;
				case 1 : val[i] ^= 70; break;
				case 2 : val[i] ^= 107; break;
				case 3 : val[i] ^= 81; break;
				default : val[i] ^= 18; break;
			}
		}
		return new String(val).intern();
	}   
}
