/*
 * Builds byte arrays from numbers and reads numbers back through ByteBuffer, whose default order
 * is big-endian, so each array holds the most significant byte first.
 */
package com.ixleria.spat.memcached.protocol;

import java.nio.ByteBuffer;

/**
 * Big-endian conversions between numbers and bytes, the byte order of the binary protocol.
 */
public class ByteConverter {

	public static byte[] shortToBytesBigEndian(short value) {
		return ByteBuffer.allocate(2).putShort(value).array();
	}

	/**
	 * Example: 258 gives {0, 0, 1, 2}, and bytesToIntBigEndian on those bytes gives 258 again.
	 */
	public static byte[] intToBytesBigEndian(int value) {
		return ByteBuffer.allocate(4).putInt(value).array();
	}

	public static byte[] longToBytesBigEndian(long value) {
		return ByteBuffer.allocate(8).putLong(value).array();
	}

	public static short bytesToShortBigEndian(byte[] buf, int offset) {
		return ByteBuffer.wrap(buf, offset, 2).getShort();
	}

	public static int bytesToIntBigEndian(byte[] buf) {
		return bytesToIntBigEndian(buf, 0);
	}

	/**
	 * wrap throws IndexOutOfBoundsException when offset plus four passes the end of buf; bytes
	 * after those four are ignored.
	 */
	public static int bytesToIntBigEndian(byte[] buf, int offset) {
		return ByteBuffer.wrap(buf, offset, 4).getInt();
	}

	public static long bytesToLongBigEndian(byte[] buf) {
		return bytesToLongBigEndian(buf, 0);
	}

	public static long bytesToLongBigEndian(byte[] buf, int offset) {
		return ByteBuffer.wrap(buf, offset, 8).getLong();
	}
}
