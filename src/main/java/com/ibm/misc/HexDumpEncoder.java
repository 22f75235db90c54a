/*
 * Builds the dump one line at a time: a hex offset of at least four digits, sixteen hex columns,
 * then an ASCII column of the same bytes. An empty buffer gives an empty string.
 */
package com.ibm.misc;

/**
 * Dumps bytes as text: lines of an offset, up to 16 bytes in hex and the same bytes as printable ASCII.
 */
public class HexDumpEncoder
{
	public String encodeBuffer(byte[] buffer)
	{
		StringBuilder text = new StringBuilder();
		for (int line = 0; line < buffer.length; line += 16)
		{
			text.append(String.format("%04X: ", line));
			StringBuilder ascii = new StringBuilder();
			for (int i = line; i < line + 16; i++)
			{
				if (i < buffer.length)
				{
					int b = buffer[i] & 0xff;
					text.append(String.format("%02X ", b));
					// Only 0x20 to 0x7e print as themselves; control bytes and high bytes show as
					// a dot.
					ascii.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
				}
				else
					text.append("   ");
			}
			// A short last line gets three spaces for each missing byte, so the ASCII column
			// always starts at the same place.
			text.append(' ').append(ascii).append('\n');
		}
		return text.toString();
	}
}
