/*
 * Builds a get request with only the key as body, opcode 0 by default.
 */
package com.ixleria.spat.memcached.protocol.binary;

class Get extends BinaryRequest {

	public Get(String key) {
		this(key, (byte) 0);
	}

	public Get(String key, byte opCode) {
		this.setKey(key);
		this.setOpCode(opCode);
		this.setBufKey(key.getBytes(utf8));
	}

}
