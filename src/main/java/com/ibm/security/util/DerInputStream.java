/*
 * Walks a private copy of the input with a single position, reading tag, length and contents for
 * each value. getSequence opens a SEQUENCE's contents in a new stream and reads elements until
 * that stream is empty. Only definite lengths of up to three length bytes are accepted, and every
 * failure is an IOException.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads DER values one after the other from a byte array.
 */
public class DerInputStream
{
	// Data Members

	private final byte[] data;
	private int position;

	public DerInputStream(byte[] data)
	{
		this.data = data.clone();
	}

	/**
	 * Reads the next value: its tag, its definite length and its contents.
	 */
	public DerValue getDerValue() throws IOException
	{
		byte tag = (byte) next();
		int length = next();
		// Long form: the low bits of the first length byte count the length bytes that follow.
		// Example: 82 01 2c gives count 2 and length 0x012c = 300.
		if (length > 0x80)
		{
			int count = length - 0x80;
			if (count > 3)
				throw new IOException("DER length too long");
			length = 0;
			for (int i = 0; i < count; i++)
				length = (length << 8) | next();
		}
		else if (length == 0x80)
			throw new IOException("Indefinite DER length");
		// Checked against the bytes left, so a length that runs past the data is refused before
		// anything is copied.
		if (length > available())
			throw new IOException("DER value longer than its data");
		byte[] value = new byte[length];
		System.arraycopy(data, position, value, 0, length);
		position += length;
		return new DerValue(tag, value);
	}

	public BigInteger getInteger() throws IOException
	{
		return getDerValue().getInteger();
	}

	public byte[] getOctetString() throws IOException
	{
		return getDerValue().getOctetString();
	}

	/**
	 * Reads a SEQUENCE and returns its elements.
	 *
	 * @param startLength the number of elements expected, a hint.
	 */
	public DerValue[] getSequence(int startLength) throws IOException
	{
		// contents checks that the tag is SEQUENCE, so any other value throws here.
		DerInputStream elements = new DerInputStream(getDerValue().contents(DerValue.tag_Sequence));
		// startLength only sizes the list; the number of elements comes from the data.
		List<DerValue> values = new ArrayList<>(startLength);
		while (elements.available() > 0)
			values.add(elements.getDerValue());
		return values.toArray(new DerValue[0]);
	}

	public int available()
	{
		return data.length - position;
	}

	private int next() throws IOException
	{
		if (position >= data.length)
			throw new IOException("End of DER data");
		return data[position++] & 0xff;
	}
}
