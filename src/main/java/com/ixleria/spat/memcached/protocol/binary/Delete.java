/*
 * Builds a delete request whose body is just the key encoded with utf8, opcode 4 by default.
 */
package com.ixleria.spat.memcached.protocol.binary;

class Delete extends BinaryRequest {

	public Delete(String key) {
		this(key, (byte) 4);
	}

	public Delete(String key, byte opCode) {
		this.setKey(key);
		this.setOpCode(opCode);
		this.setBufKey(key.getBytes(utf8));
	}
}
