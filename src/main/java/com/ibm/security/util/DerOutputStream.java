/*
 * Appends tag, length and contents for each value to the inherited byte buffer. The put methods
 * choose the tag and call write, so values come out in call order and toByteArray gives their
 * concatenation.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Writes DER values one after the other.
 */
public class DerOutputStream extends ByteArrayOutputStream
{
	public DerOutputStream()
	{
	}

	public DerOutputStream(int size)
	{
		super(size);
	}

	/**
	 * Writes one value: its tag, its definite length and its contents.
	 */
	public void write(byte tag, byte[] value) throws IOException
	{
		write(tag);
		int length = value.length;
		if (length < 0x80)
			write(length);
		else
		{
			// Long form with as few length bytes as fit, up to three: 200 becomes 81 c8, and 300
			// becomes 82 01 2c.
			int count = length < 0x100 ? 1 : length < 0x10000 ? 2 : 3;
			write(0x80 + count);
			for (int shift = 8 * (count - 1); shift >= 0; shift -= 8)
				write(length >> shift);
		}
		write(value);
	}

	public void putInteger(BigInteger i) throws IOException
	{
		write(DerValue.tag_Integer, i.toByteArray());
	}

	public void putOctetString(byte[] octets) throws IOException
	{
		write(DerValue.tag_OctetString, octets);
	}

	public void putPrintableString(String s) throws IOException
	{
		write(DerValue.tag_PrintableString, s.getBytes(StandardCharsets.US_ASCII));
	}
}
