package com.brilarix.airtunes;

/**
 * Utility for converting aspects of packets.
 */
public final class PacketWriter
{
	/** Turn two bytes into an (integer) shortHeader */
	public static int packBytes(int hBytes, int lBytes)
	{
		// Only the low 8 bits of each argument are kept, so packBytes(0x1AB, 0xCD) gives 0xABCD.
		return ((hBytes << 8) & 0xFF00) + (lBytes & 0x00FF);
	}

	/** Write a shortHeader into bytes 2 and 3 of a byte[] */
	public static byte[] writeShortHeader(int shortHeader, byte[] data)
	{
		// Big-endian: the high byte goes to index 2, and bits above 16 are dropped.
		data[2] = (byte) ((shortHeader & 0xFF00L) >> 8);
		data[3] = (byte) (shortHeader & 0x00FFL);
		return data;
	}

	/** Write a byte into a specific declared point in a byte[] sequence */
	public static byte[] writeByteAt(int b, byte[] data, int position)
	{
		data[position] = (byte) (b & 0x000000FFL);
		return data;
	}

	/** Write a 4-byte sequence (integer) into a specified point in a byte[] sequence */
	public static byte[] writeInt32(long i, byte[] data, int position)
	{
		// Big-endian, and only the low 32 bits of i are written, so 0x100000005L writes 00 00 00
		// 05.
		data[position + 0] = (byte) ((i & 0xFF000000L) >> 24);
		data[position + 1] = (byte) ((i & 0x00FF0000L) >> 16);
		data[position + 2] = (byte) ((i & 0x0000FF00L) >> 8);
		data[position + 3] = (byte) ((i & 0x000000FFL));
		return data;
	}
}
