package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

/**
 * This class implements the <code>AlgorithmParameters</code> interface
 * for the Rijndael algorithm.
 * 
 *
 * @see javax.crypto
 *
 */
public final class AESParameters extends AlgorithmParametersSpi {
    /**
     * Parameters governing this cipher instance
     */
    private byte[] iv;

    private static final String[] strings;

    static {
        String[] encoded = { "", "", "", "", "", "", "" };
        String[] s = new String[7];
        for (int index = 0; index < encoded.length; index++) {
            char[] ac = encoded[index].toCharArray();
            for (int i1 = 0; i1 < ac.length; i1++) {
                int mask;
                switch (i1 % 5) {
                    case 0:
                        mask = 47;
                        break;
                    case 1:
                        mask = 100;
                        break;
                    case 2:
                        mask = 115;
                        break;
                    case 3:
                        mask = 78;
                        break;
                    default:
                        mask = 79;
                        break;
                }
                ac[i1] = (char) (ac[i1] ^ mask);
            }
            s[index] = new String(ac).intern();
        }
        strings = s;
    }

    /**
     * Default constructor; the internal parameter values must be
     * supplied by the init methods.
     */
    public AESParameters() {
    }

    /**
     * Initializes the parameter CBC IV.  This method is used for return a new
     * IvParameter object.
     *
     * @param paramSpec the parameter values.
     *
     * @exception InvalidParameterSpecException if paramSpec is not a IvParameterSpec
     * instance, or if the IV is not 16 bytes long.
     */
    protected void engineInit(AlgorithmParameterSpec paramSpec)
            throws InvalidParameterSpecException {
        if (!(paramSpec instanceof IvParameterSpec)) {
            throw new InvalidParameterSpecException(strings[1]);
        }
        
        byte[] paramIv = ((IvParameterSpec)paramSpec).getIV();
        
        if (paramIv.length != 16) {
            throw new InvalidParameterSpecException(strings[0]);
        }
        
        // clone the IV data before saving.
        iv = paramIv.clone();
    }
    
    /**
     * Decodes the CBC IV parameters from a byte array that contains
     * the CBC parameters in ASN.1 DER format.
     *
     * <pre>
     * IVParameter ::= OCTET STRING
     * </pre>
     *
     * @param params the encoded parameters.
     *
     * @exception IOException on decoding errors.
     */
    protected void engineInit(byte[] params)
            throws IOException {
        DerInputStream in = null;
        
        try {
            in = new DerInputStream(params);
        } catch (ArrayIndexOutOfBoundsException e) {
            // Report a malformed encoding as an IOException
            throw new IOException(e.getMessage());
        }
        
        byte[] newIv = in.getOctetString();
        
        if (in.available() != 0) {
            throw new IOException(strings[6]);
        }
        
        if (newIv.length != 16) {
            throw new IOException(strings[0]);
        }
        iv = newIv;
    }
    
    /**
     * Decodes the CBC IV parameters from a byte array that contains
     * the CBC parameters in ASN.1 DER format:
     * <pre>
     * IVParameter ::= OCTET STRING
     * </pre>
     * The <code>format</code> parameter is ignored.
     * 
     *
     * @param params the encoded parameters.
     * @param format the parameter encoding format (ignored).
     *
     * @exception IOException on decoding errors.
     */
    protected void engineInit(byte[] params, String format)
            throws IOException {
        engineInit(params);
    }

    /**
     * Returns a (transparent) specification of this parameters object.
     * <code>paramSpec</code> identifies the specification class in which
     * the parameters should be returned.
     *
     * @param paramSpec the the specification class in which
     * the parameters should be returned.
     *
     * @exception InvalidParameterSpecException if the requested parameter
     * spec class is not supported.
     */
    protected AlgorithmParameterSpec
            engineGetParameterSpec(Class paramSpec)
            throws InvalidParameterSpecException {
        try {
        	Class ivSpecClass = Class.forName(strings[5]);
            if (!ivSpecClass.isAssignableFrom(paramSpec)) {
                throw new InvalidParameterSpecException(strings[1]);
            }
            
            // create a new object out of the iv
        	return new IvParameterSpec(iv);
            
        } catch (ClassNotFoundException cnf) {
            throw new InvalidParameterSpecException(strings[4] + cnf.getMessage());
        }
    }

    /**
     * Returns the default primary encoding format for AES CBC parameters.
     * 
     * @return the IV data (also known as the initialization vector).
     *
     * @exception IOException on encoding errors.
     */
    protected byte[] engineGetEncoded()
            throws IOException {
        DerOutputStream out = new DerOutputStream();
        
        out.putOctetString(iv);
        return out.toByteArray();
    }

    /**
     * Returns the encoding of the AES CBC parameters.
     * The <code> format </code> is ignored and the primary encoding format
     * is always used: <br>
     * <code>
     * IVParameter ::= OCTET STRING
     * </code> <br>
     * 
     *
     * @param format the format to follow for encoding (ignored).
     * @return the IV data (also known as the initialization vector).
     *
     * @exception IOException on encoding errors.
     */
    protected byte[] engineGetEncoded(String format)
            throws IOException {
        return engineGetEncoded();
    }

    /**
     * Returns a formatted string describing the parameters.
     *
     * @return  a formatted string describing the parameters.
     */
    protected String engineToString() {
    	StringBuffer buff = new StringBuffer(strings[3]);
    	
    	HexDumpEncoder hde = new HexDumpEncoder();
    	buff.append(hde.encodeBuffer(iv));
    	
        buff.append(strings[2]);
        
        return buff.toString();
    }
    
}
