/*
 * Builds increment and decrement requests whose extras carry amount, initial value and expiration,
 * with the key as body and no value.
 */
package com.ixleria.spat.memcached.protocol.binary;

import com.ixleria.spat.memcached.protocol.ByteConverter;

class IncrAndDecr extends BinaryRequest {

	public IncrAndDecr(byte opCode, String key, long amount, long initial,
			int expir) {
		// Opcodes 21 and 22 are the quiet increment and decrement, the only ones marked
		// asynchronous here.
		this.setAsync((opCode == 21) || opCode == 22);
		this.setOpCode(opCode);
		this.setKey(key);

		// extras: amount (8 bytes), initial (8 bytes), expiration (4 bytes)
		byte[] bufExtra = new byte[8 * 2 + 4];
		System.arraycopy(ByteConverter.longToBytesBigEndian(amount), 0,
				bufExtra, 0, 8);
		System.arraycopy(ByteConverter.longToBytesBigEndian(initial), 0,
				bufExtra, 8, 8);
		System.arraycopy(ByteConverter.intToBytesBigEndian(expir), 0, bufExtra,
				16, 4);

		this.setBufExtra(bufExtra);
		this.setBufKey(key.getBytes(utf8));

	}

}
