/*
 * Builds append or prepend requests with no extras, the key and then the value; opcodes 25 and 26
 * mark them asynchronous.
 */
package com.ixleria.spat.memcached.protocol.binary;

class PrependAndAppend extends BinaryRequest {
	public PrependAndAppend(String key,byte opCode,byte[] value) {
		this.setAsync((opCode == 25) 
				|| (opCode == 26));
		this.setKey(key);
		this.setBufKey(key.getBytes(utf8));
		this.setOpCode(opCode);
		this.setBufBody(value);
	}

}
