/*
 * Builds set, add and replace requests with eight bytes of extras, flags then expiration, followed
 * by the key and the value bytes.
 */
package com.ixleria.spat.memcached.protocol.binary;

import com.ixleria.spat.memcached.protocol.ByteConverter;

class Store extends BinaryRequest {
	private byte[] value;

	public Store(String key, byte[] value, byte opCode, int flags, int expir) {
		this.value = value;
		this.setKey(key);

		byte[] bufExtra = new byte[8];
		byte[] bufFlags = ByteConverter.intToBytesBigEndian(flags);
		byte[] bufExpir = ByteConverter.intToBytesBigEndian(expir);
		System.arraycopy(bufFlags, 0, bufExtra, 0, bufFlags.length);
		System.arraycopy(bufExpir, 0, bufExtra, bufFlags.length,
				bufExpir.length);
		
		// Quiet set, add and replace (17, 18, 19) are asynchronous; the lengths set next are
		// recomputed from the buffers by toBytes.
		this.setAsync((opCode == 17) || (opCode == 18)
				|| (opCode == 19));
		this.setOpCode(opCode);
		this.setKeyLength((short) key.length());
		this.setTotalBodyLength(key.length() + value.length + bufExtra.length);
		this.setBufKey(key.getBytes(utf8));
		this.setBufExtra(bufExtra);
		this.setBufBody(value);
	}

	public byte[] getValue() {
		return value;
	}
}
