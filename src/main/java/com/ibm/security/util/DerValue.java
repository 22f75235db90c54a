/*
 * Pairs a tag byte with a private copy of its contents. toByteArray re-encodes through
 * DerOutputStream. Every getter goes through contents, which checks the tag before it returns a
 * copy, so a value of the wrong type always throws IOException instead of being read as another
 * type.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * One DER value: a tag and its contents.
 */
public class DerValue
{
	// Data Members

	public static final byte tag_Integer = 0x02;
	public static final byte tag_BitString = 0x03;
	public static final byte tag_OctetString = 0x04;
	public static final byte tag_PrintableString = 0x13;
	public static final byte tag_Sequence = 0x30;

	public final byte tag;
	private final byte[] value;

	public DerValue(byte tag, byte[] value)
	{
		this.tag = tag;
		this.value = value.clone();
	}

	/**
	 * The encoding: tag, length and contents.
	 */
	public byte[] toByteArray() throws IOException
	{
		DerOutputStream out = new DerOutputStream();
		out.write(tag, value);
		return out.toByteArray();
	}

	public BigInteger getInteger() throws IOException
	{
		// The contents are read as a big-endian two's complement number, so 00 80 is 128 and 80
		// alone is -128.
		return new BigInteger(contents(tag_Integer));
	}

	public byte[] getOctetString() throws IOException
	{
		return contents(tag_OctetString);
	}

	/**
	 * The bits of a BIT STRING whose length is a whole number of bytes.
	 */
	public byte[] getBitString() throws IOException
	{
		byte[] bits = contents(tag_BitString);
		// The first contents byte counts the unused bits in the last byte, and only zero is
		// accepted; a 32-byte key therefore arrives as 33 bytes starting with 0.
		if (bits.length == 0 || bits[0] != 0)
			throw new IOException("Bit string is not a whole number of bytes");
		byte[] bytes = new byte[bits.length - 1];
		System.arraycopy(bits, 1, bytes, 0, bytes.length);
		return bytes;
	}

	public String getPrintableString() throws IOException
	{
		return new String(contents(tag_PrintableString), StandardCharsets.US_ASCII);
	}

	/**
	 * The contents of this value, which must have the given tag.
	 */
	byte[] contents(byte expected) throws IOException
	{
		if (tag != expected)
			throw new IOException("DER tag " + tag + " where " + expected + " was expected");
		// An INTEGER needs at least one contents byte, so an empty one is refused.
		if (expected == tag_Integer && value.length == 0)
			throw new IOException("Empty DER integer");
		// Returns a copy, so callers cannot change the stored contents.
		return value.clone();
	}
}
