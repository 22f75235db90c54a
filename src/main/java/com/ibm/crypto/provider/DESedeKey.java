/*
 * A triple-DES secret key holding 24 bytes copied from the caller, with each 8-byte block
 * parity-adjusted by DESKeyGenerator.adjustParity. getEncoded hands out copies. equals accepts any
 * SecretKey whose algorithm matches either of two table names and whose encoding is
 * byte-identical, then zeroes the copy it obtained. Deserialization replaces the array with a
 * clone, and finalize zeroes the key material.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * The DESede key.
 */
class DESedeKey implements SecretKey {

    /**
     * Fixed so that serialized keys stay readable while the class changes.
     */
    static final long serialVersionUID = -7197786037005065777L;

    private byte[] key;


    /**
     * Constructs a DESede key from unparsed raw key data.
     */
    DESedeKey (byte[] key)
    throws InvalidKeyException
    {
	this(key, 0);
    }


    /**
     * Constructs a DESede key from unparsed raw key data.
     */
    DESedeKey (byte[] key, int offset)
    throws InvalidKeyException
    {
	// At least 24 bytes must follow offset, and any bytes past offset + 24 are ignored. A negative
	// offset passes this test, but arraycopy then throws IndexOutOfBoundsException.
	if ((key==null)||(key.length-offset)<24)
	    throw new InvalidKeyException(stringTable[4]);
	// Copy key materials.
	this.key = new byte[24];
	System.arraycopy(key, offset, this.key, 0, this.key.length);
	// Adjust parity.
	DESKeyGenerator.adjustParity(this.key, 0);
	// Blocks starting at 0, 8 and 16 each get odd parity separately, one call per block.
	DESKeyGenerator.adjustParity(this.key, 8);
	DESKeyGenerator.adjustParity(this.key, 16);
    }


    /**
     * Returns the key materials.
     */
    public synchronized byte[] getEncoded()
    {
	// Returns a clone, so callers cannot change the stored key; synchronized with the other
	// synchronized access.
	return key.clone();
    }


    /**
     * Returns the algorithm.
     */
    public String getAlgorithm()
    {
	return stringTable[2];
    }


    /**
     * Returns the encoding format.
     */
    public String getFormat()
    {
	return stringTable[0];
    }


    /**
     * Returns a hash value.
     */
    public int hashCode()
    {
	int retval = 0;
	// The loop starts at 1, so key[0] adds nothing, and bytes are signed. For example, key[1] = 2
	// and key[2] = (byte) 0xFF give 2*1 + (-1)*2 = 0 before the XOR.
	for (int i=1; i < this.key.length; i++) {
	    retval += this.key[i] * i;
	}
	return retval ^ stringTable[3].hashCode();
    }


    /** 
     * Compares this key to the specified object.
     */
    public boolean equals (Object obj)
    {
	if (this == obj)
	    return true;
	if (!(obj instanceof SecretKey))
	    return  false;
	String thatAlg = ((SecretKey)obj).getAlgorithm();
	// Either of two algorithm names matches, ignoring case; any other name makes equals false.
	if (!(thatAlg.equalsIgnoreCase(stringTable[2]))
	    && !(thatAlg.equalsIgnoreCase(stringTable[1])))
	    return false;
	byte[] thatKey = ((SecretKey)obj).getEncoded();
	boolean returnValue = Arrays.equals(this.key, thatKey);
	// Zeroes whatever array the other key's getEncoded returned, once the comparison is done.
	Arrays.fill(thatKey, (byte)0x00);
	return returnValue;
    }


    /**
     * Restores the state of this object from the stream.
     */
    private void readObject (ObjectInputStream s)
    throws IOException, ClassNotFoundException
    {
	s.defaultReadObject();
	// After default deserialization, key is swapped for a private copy of the array read from the
	// stream.
	key = key.clone();
    }


    /**
     * Safely erase the key.
     */
    protected void finalize()
    {
	// Zeroes the bytes before dropping the reference; the null check makes a repeated call do
	// nothing.
	if (key != null) {
	    Arrays.fill(key, (byte)0x00);
	    key = null;
	}
    }


    private static final String[] stringTable = decryptStrings();

    /**
     * Builds the five-entry table with the same per-index XOR over five repeating values; off
     * moves from -1 to 3, and the fifth pass returns.
     */
    private static String[] decryptStrings() {
        String in = "";
        String out[] = new String[5];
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
              chars[i] ^= 121;
              break;

            case 1:
              chars[i] ^= 6;
              break;

            case 2:
              chars[i] ^= 23;
              break;

            case 3:
              chars[i] ^= 26;
              break;

            default:
              chars[i] ^= 28;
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
            return (out);
          }
        } while (true);
      }

}
