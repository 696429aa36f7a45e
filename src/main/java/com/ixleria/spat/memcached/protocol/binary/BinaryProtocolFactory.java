/*
 * Builds memcached binary-protocol requests and decodes responses. Each store-style call turns its
 * value into bytes, raw when it is already a byte[] and through the configured serializer
 * otherwise. It then wraps those bytes in a Store or PrependAndAppend request, and isNoReply
 * selects the quiet opcode variant of each command. Incoming frames go straight to
 * BinaryResponse.fromByte, whose getBody reverses the value encoding by testing the same 0x100
 * flag bit set here.
 */
package com.ixleria.spat.memcached.protocol.binary;

import com.ixleria.spat.memcached.exception.ProtocolException;
import com.ixleria.spat.memcached.exception.SerializerException;
import com.ixleria.spat.memcached.protocol.IProtocolFactory;
import com.ixleria.spat.memcached.protocol.Request;
import com.ixleria.spat.memcached.protocol.Response;
import com.ixleria.spat.memcached.serializer.ISerializer;

import java.util.List;

public class BinaryProtocolFactory implements IProtocolFactory {

	/**
	 * Used by every value-bearing create method; null until setSerializer is called.
	 */
	private ISerializer serializer;

	/**
	 * Must be set before any non-byte[] value is stored, or serializer.serialize throws
	 * NullPointerException.
	 */
	public void setSerializer(ISerializer serializer) {
		this.serializer = serializer;
	}

	public Response fromByte(byte[] buf) throws ProtocolException {
		return BinaryResponse.fromByte(buf);
	}

	public Request createGet(String key) {
		return new Get(key);
	}

	public Request createGetMulti(List<String> keyList) {
		return new GetMulti(keyList);
	}

	public <T> Request createSet(String key, T t, int flags, int expir,
			boolean isNoReply) throws SerializerException {
		byte[] value = null;
		if (t instanceof byte[]) {
			// 0x100 marks a raw byte[] value that bypasses the serializer
			flags |= 0x100;
			value = (byte[]) t;
		} else {
			// The flags pass through unchanged here, so 0x100 stays clear and getBody will
			// deserialize the stored bytes.
			value = serializer.serialize(t);
		}
		// Opcode 1 is set; 17 is its quiet form, which Store marks asynchronous.
		byte opCode = isNoReply? (byte) 17:(byte) 1;
		return new Store(key, value, opCode, flags, expir);
	}

	public <T> Request createAdd(String key, T t, int flags, int expir,
			boolean isNoReply) throws SerializerException {
		byte[] value = null;
		if (t instanceof byte[]) {
			flags |= 0x100;
			value = (byte[]) t;
		} else {
			value = serializer.serialize(t);
		}
		// Add uses opcode 2 or quiet 18; replace below uses 3 or quiet 19.
		byte opCode = isNoReply? (byte) 18:(byte) 2;
		return new Store(key, value, opCode, flags, expir);
	}

	public <T> Request createReplace(String key, T t, int flags, int expir,
			boolean isNoReply) throws SerializerException {
		byte[] value = null;
		if (t instanceof byte[]) {
			flags |= 0x100;
			value = (byte[]) t;
		} else {
			value = serializer.serialize(t);
		}
		byte opCode = isNoReply? (byte) 19:(byte) 3;
		return new Store(key, value, opCode, flags, expir);
	}

	public Request createDelete(String key, boolean isNoReply) {
		// Delete is opcode 4, or 20 for the quiet form.
		byte opCode = isNoReply? (byte) 20:(byte) 4;
		return new Delete(key, opCode);
	}

	public Request createIncr(String key, long amount, long initial, int expir, boolean isNoReply) {
		// Opcodes 5 and 21 are increment and quiet increment; amount, initial and expir go into
		// the 20-byte extras.
		byte opCode = isNoReply? (byte) 21:(byte) 5;
		return new IncrAndDecr(opCode, key, amount, initial, expir);
	}

	public Request createDecr(String key, long amount, long initial, int expir, boolean isNoReply) {
		// Decrement shares IncrAndDecr with increment and differs only in opcode, 6 or quiet 22.
		byte opCode = isNoReply? (byte) 22:(byte) 6;
		return new IncrAndDecr(opCode, key, amount, initial, expir);
	}

	public <T> Request createAppend(String key, T t, boolean isNoReply)
			throws SerializerException {
		// Append and prepend send no flags word, so a byte[] value is not tagged with 0x100 and
		// its bytes go out as given.
		byte[] value = null;
		if (t instanceof byte[]) {
			value = (byte[]) t;
		} else {
			value = serializer.serialize(t);
		}
		byte opCode = isNoReply? (byte) 25:(byte) 14;
		return new PrependAndAppend(key,opCode, value);
	}

	public <T> Request createPrepend(String key, T t, boolean isNoReply)
			throws SerializerException {
		byte[] value = null;
		if (t instanceof byte[]) {
			value = (byte[]) t;
		} else {
			value = serializer.serialize(t);
		}
		byte opCode = isNoReply? (byte) 26:(byte) 15;
		return new PrependAndAppend(key,opCode, value);
	}

	public Request createTouch(String key, int expir, boolean isNoReply) {
		return null;
	}

	public Request createNOOP() {
		return null;
	}

	public Request createQuit() {
		return null;
	}

	public Request createVersion() {
		return null;
	}

	public Request createFlush(int expir) {
		return null;
	}

	public Request createStat(String key) {
		return null;
	}

	public Request createDeleteMulti(List<String> keyList) {
		return null;
	}

}
