/*
 * Magic bytes that open request and response frames in the binary protocol.
 */
package com.ixleria.spat.memcached.protocol.binary;

public class Magic {
	public final static byte REQUEST_MAGIC = (byte) 0x80;
	public final static byte RESPONSE_MAGIC = (byte) 0x81;
}
