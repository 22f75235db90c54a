package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

public class SealKeySpec implements KeySpec
{
    private byte[] keyBytes;



    /**
     *  Creates a <code>SealKeySpec</code> instance from the specified
     *  <code>keyBytes</code>.
     *  @param keyBytes buffer with the key bytes.
     *  @exception <code>InvalidKeyException</code> if the <code>keyBytes</code>
     *    buffer is <code>null</code>, or its length is less than 1 byte,
     *    or its length is less than 20 bytes (160 bits).
     */
    public SealKeySpec(byte[] keyBytes)
        throws InvalidKeyException
    {
	this(keyBytes, 0);
    }



    /**
     *  Creates a <code>SealKeySpec</code> instance from the specified
     *  <code>keyBytes</code>, starting from <code>offset</code>.
     *  @param keyBytes buffer with the key bytes.
     *  @param offset offset in <code>keyBytes</code> from which to start
     *    taking the bytes.
     *  @exception <code>InvalidKeyException</code> if the <code>keyBytes</code>
     *    buffer is <code>null</code> or empty, or the <code>keyBytes</code> buffer
     *    length less the specified <code>offset</code> is less than 1 byte,
     *    or the <code>keyBytes</code> buffer length less the specified
     *    <code>offset</code> is less than 20 bytes (160 bits).
     */
    public SealKeySpec(byte[] keyBytes, int offset)
        throws InvalidKeyException
    {
        if (keyBytes == null)
            throw new InvalidKeyException(strings[3]);

        if (keyBytes.length == 0)
            throw new InvalidKeyException(strings[0]);

	if (keyBytes.length - offset < 1)
            throw new InvalidKeyException(strings[2]);

        if (keyBytes.length - offset < 20)
            throw new InvalidKeyException(strings[1]);

        this.keyBytes = new byte[20];
        System.arraycopy(keyBytes, offset, this.keyBytes, 0, 20);
      }



      /**
     *  Gets the key, as a 20-byte long (160-bit) Seal raw key.
     *  @return the 20-byte key.
     */
      public byte[] getKey()
      {
	  return this.keyBytes.clone();
      }



    // Decodes the message strings.
    private final static String[] strings = new String[4];
    static
    {
        String[] cur = strings;
        int idx = 0;
        String enc = "";
        int state = -1;
        while (true)
        {
            int prev = state;
            char[] cur_chars = enc.toCharArray();
            for (int ii=0, len = cur_chars.length; len > ii; ii++)
            {
                cur_chars[ii] = (char) (cur_chars[ii] ^ (ii%5 == 0 ? 25 : ii%5 == 1 ? 18 : ii%5 == 2 ? 75 : ii%5 == 3 ? 119 : 20));
            }
            String result = new String(cur_chars).intern();
            switch (prev)
            {
                case 0 :
                    cur[idx] = result;
                    cur = strings;
                    idx = 2;
                    enc = "";
                    state = 1;
                    continue;
                case 1 :
                    cur[idx] = result;
                    cur = strings;
                    idx = 3;
                    enc = "";
                    state = 2;
                    continue;
                case 2 :
                    cur[idx] = result;
                    break;
                default :
                    cur[idx] = result;
                    cur = strings;
                    idx = 1;
                    enc = "";
                    state = 0;
                    continue;
            }
            break;
        }
    }
}
