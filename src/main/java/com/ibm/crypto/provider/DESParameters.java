/*
 * Holds the 8-byte IV for DES ciphers as an AlgorithmParameters implementation. The IV can be set
 * from an IvParameterSpec, whose array is cloned, or from a DER OCTET STRING encoding. It can be
 * read back as an IvParameterSpec, as that same DER encoding, or as a hex-dump string. Both
 * encoding methods ignore their format argument. iv stays null until one of the engineInit methods
 * succeeds.
 */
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
 * This class implements the parameter set used with DES cipher.
 */
public final class DESParameters extends AlgorithmParametersSpi {

  /**
   * Once set, always exactly 8 bytes, because every init method rejects any other length.
   */
  private byte[] iv;

    /**
     * Initializes this algorithm parameter object using the specified
     * algorithm parameter specification.
     */
    protected void engineInit(AlgorithmParameterSpec paramSpec)
    throws InvalidParameterSpecException
    {
        // instanceof is false for null, so a null spec also throws here.
        if (!(paramSpec instanceof IvParameterSpec)) {
            throw new InvalidParameterSpecException(stringTable[2]);
        }
        byte[] v = ((IvParameterSpec)paramSpec).getIV();
        if (v.length != 8) {
            throw new InvalidParameterSpecException(stringTable[1]);
        }
        // The array is cloned, so this object keeps its own copy apart from the caller's.
        iv = v.clone();
    }


    /**
     * Initializes this algorithm parameter object with the specified
     * parameter values. 
     */
    protected void engineInit(byte[] params)
    throws IOException
    {
	DerInputStream in;
	try {
	    in = new DerInputStream(params);
	} catch (ArrayIndexOutOfBoundsException aioobe) {
	    // An out-of-bounds error while parsing a short or truncated buffer is reported as
	    // IOException with the same message.
	    throw new IOException(aioobe.getMessage());
	}
        byte[] v = in.getOctetString();
	// Bytes left after the octet string are rejected, so the input must be exactly one OCTET
	// STRING.
	if (in.available() != 0) {
	    throw new IOException(stringTable[0]);
	}
        if (v.length != 8) {
            throw new IOException(stringTable[1]);
        }
        iv = v;
    }


    /**
     * Initializes this algorithm parameter object with the specified
     * parameter values. 
     */
    protected void engineInit(byte[] params, String format)
    throws IOException
    {
	engineInit(params);
    }


    /**
     * Returns a (transparent) specification of this algorithm parameter object.
     */
    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
    throws InvalidParameterSpecException
    {
        try {
            // The class is loaded by its name in stringTable[5]; a requested class that is neither
            // it nor a subtype throws stringTable[2].
            Class ivParameterSpec = Class.forName(stringTable[5]);
	    if (!ivParameterSpec.isAssignableFrom(paramSpec)) {
                throw new InvalidParameterSpecException(stringTable[2]);
            }
            // IvParameterSpec copies the array it is given, so the returned spec cannot change iv.
            return new IvParameterSpec(iv);
        } catch (ClassNotFoundException cnfe) {
            throw new InvalidParameterSpecException(stringTable[6] + cnfe.getMessage());
        }
    }


    /**
     * Returns the parameters in its primary encoding format.
     */
    protected byte[] engineGetEncoded()
    throws IOException
    {
	DerOutputStream out = new DerOutputStream();
        // This is the inverse of engineInit(byte[]): for an 8-byte IV it writes tag 0x04, length
        // 0x08 and the 8 bytes, 10 bytes in total.
        out.putOctetString(iv);
        return out.toByteArray();
    }


    /**
     * Returns the parameters in its primary encoding format.
     */
    protected byte[] engineGetEncoded(String format)
    throws IOException
    {
	return engineGetEncoded();
    }


    /**
     * Returns a string representation of this algorithm parameter object.
     */
    protected String engineToString()
    {
	// The result is stringTable[3], then the hex dump of iv, then stringTable[4].
	String retval = stringTable[3];
	HexDumpEncoder encoder = new HexDumpEncoder();
	retval += encoder.encodeBuffer(iv);
	retval += stringTable[4];
	return retval;
    }


    /**
     * Filled once during class initialization with seven entries.
     */
    private static final String[] stringTable = decryptStrings();

    /**
     * Uses the same per-index XOR over five repeating values; off moves from -1 to 5 while filling
     * slots 0 to 6, and the seventh pass returns.
     */
    private static String[] decryptStrings() {
        String in = "";
        String out[] = new String[7];
        int    off = -1;
        int    fld = 0;
        int    i;
        int    rlen;
        char[] chars;

        do {
          chars = in.toCharArray();
          rlen = chars.length;

          for (i = 0;  rlen > i;  i++) {
            switch (i % 5) {
            case 0:
              chars[i] ^= 59;
              break;

            case 1:
              chars[i] ^= 86;
              break;

            case 2:
              chars[i] ^= 43;
              break;

            case 3:
              chars[i] ^= 6;
              break;

            default:
              chars[i] ^= 60;
              break;
            }
          }

          in = new String(chars).intern();

          switch (off) {
          case -1:
            out[fld] = in;
            off = 0;
            fld = 1;
            in = "";
            break;

          case 0:
            out[fld] = in;
            fld = 2;
            in = "";
            off = 1;
            break;

          case 1:
            out[fld] = in;
            fld = 3;
            in = "";
            off = 2;
            break;

          case 2:
            out[fld] = in;
            fld = 4;
            in = "";
            off = 3;
            break;

          case 3:
            out[fld] = in;
            fld = 5;
            in = "";
            off = 4;
            break;

          case 4:
            out[fld] = in;
            fld = 6;
            in = "";
            off = 5;
            break;

          case 5:
            out[fld] = in;
            return (out);
          }
        } while (true);
      }

}
