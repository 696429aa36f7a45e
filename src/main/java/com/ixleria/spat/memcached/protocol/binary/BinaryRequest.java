/*
 * Serializes a memcached binary-protocol request as a fixed 24-byte big-endian header followed by
 * the extras, the key and the value, in that order. Subclasses fill in the opcode and the three
 * buffers through the setters. toBytes derives keyLength, extrasLength and totalBodyLength from
 * those buffers at encoding time, so any lengths set earlier are overwritten. The opaque field
 * doubles as the session ID, and isAsync flags requests built with a quiet opcode.
 */
package com.ixleria.spat.memcached.protocol.binary;

import com.ixleria.spat.memcached.exception.ProtocolException;
import com.ixleria.spat.memcached.protocol.ByteConverter;
import com.ixleria.spat.memcached.protocol.Request;

abstract class BinaryRequest extends Request {

	protected static final int HEADER_LENGTH = 24;
	private final static byte magic = Magic.REQUEST_MAGIC;
	private byte dataType = 0;
	private short reserved = 0;

	private int opaque;
	private byte opCode;
	private short keyLength;
	private byte extrasLength;
	private int totalBodyLength;
	private long cas;

	private byte[] bufKey;
	private byte[] bufExtra;
	private byte[] bufBody;

	/**
	 * Kept alongside bufKey for callers; toBytes uses only the encoded bufKey.
	 */
	private String key;

	/**
	 * Set by the Store, IncrAndDecr and PrependAndAppend constructors from their quiet opcodes;
	 * toBytes does not read it.
	 */
	private boolean isAsync = false;

	public byte[] toBytes() throws ProtocolException {
		// Lengths come from the buffers actually present, a null buffer counting as zero; the
		// casts keep only 16 and 8 bits.
		keyLength = (short) (this.bufKey == null ? 0 : this.bufKey.length);
		extrasLength = (byte) (this.bufExtra == null ? 0 : this.bufExtra.length);
		totalBodyLength = this.bufBody == null ? (keyLength + extrasLength)
				: (keyLength + extrasLength + this.bufBody.length);
		// Example: key "abc" (3 bytes), 8 bytes of extras and a 5-byte value give a body length of
		// 16 and a 40-byte frame.
		int totalLen = HEADER_LENGTH + totalBodyLength;
		byte[] buf = new byte[totalLen];
		int idx = 0;

		// Header offsets: magic 0, opcode 1, key length 2-3, extras length 4, data type 5,
		// reserved 6-7, body length 8-11, opaque 12-15, CAS 16-23.
		buf[idx] = magic;
		idx++;

		buf[idx] = opCode;
		idx++;

		byte[] bufKeyLen = ByteConverter.shortToBytesBigEndian(keyLength);
		System.arraycopy(bufKeyLen, 0, buf, idx, 2);
		idx += 2;

		buf[idx] = extrasLength;
		idx++;

		buf[idx] = dataType;
		idx++;
		
		byte[] bufReserved = ByteConverter.shortToBytesBigEndian(reserved);
		
		System.arraycopy(bufReserved, 0, buf, idx, 2);
		idx += 2;

		byte[] bufBodyLen = ByteConverter.intToBytesBigEndian(totalBodyLength);
		System.arraycopy(bufBodyLen, 0, buf, idx, 4);
		idx += 4;

		byte[] bufOpaque = ByteConverter.intToBytesBigEndian(opaque);
		System.arraycopy(bufOpaque, 0, buf, idx, 4);
		idx += 4;

		byte[] bufCAS = ByteConverter.longToBytesBigEndian(cas);
		System.arraycopy(bufCAS, 0, buf, idx, 8);
		idx += 8;

		// Extras precede the key and the value comes last, the same layout BinaryResponse.fromByte
		// reads from responses.
		if (bufExtra != null) {
			System.arraycopy(bufExtra, 0, buf, idx, bufExtra.length);
			idx += bufExtra.length;
		}

		if (bufKey != null) {
			System.arraycopy(bufKey, 0, buf, idx, bufKey.length);
			idx += bufKey.length;
		}

		// No index update follows the last copy because buf was sized to end exactly here.
		if (bufBody != null) {
			System.arraycopy(bufBody, 0, buf, idx, bufBody.length);
		}

		return buf;
	}

	public String toString() {
		StringBuilder sbReq = new StringBuilder();
		sbReq.append("magic=").append(magic);
		sbReq.append(" dataType=").append(dataType);
		sbReq.append(" reserved=").append(reserved);
		sbReq.append(" opaque=").append(opaque);
		sbReq.append(" opCode=").append(opCode);
		sbReq.append(" keyLength=").append(keyLength);
		sbReq.append(" extrasLength=").append(extrasLength);
		sbReq.append(" bodyLength=").append(totalBodyLength);
		sbReq.append(" cas=").append(cas);
		sbReq.append(" body=").append(bufBody);
		return sbReq.toString();
	}

	public boolean isAsync() {
		return isAsync;
	}

	/**
	 * The session ID travels in the opaque header field; GetMulti copies it onto each Get it
	 * builds.
	 */
	public void setSessionID(int sid) {
		opaque = sid;
	}

	public int getSessionID() {
		return opaque;
	}

	public void setAsync(boolean isAsync) {
		this.isAsync = isAsync;
	}

	public byte getOpCode() {
		return opCode;
	}

	public short getKeyLength() {
		return keyLength;
	}

	public byte getExtrasLength() {
		return extrasLength;
	}

	public int getTotalBodyLength() {
		return totalBodyLength;
	}

	public long getCas() {
		return cas;
	}

	public byte[] getBufBody() {
		return bufBody;
	}

	public void setOpCode(byte opCode) {
		this.opCode = opCode;
	}

	public void setKeyLength(short keyLength) {
		this.keyLength = keyLength;
	}

	public void setExtrasLength(byte extrasLength) {
		this.extrasLength = extrasLength;
	}

	public void setTotalBodyLength(int bodyLength) {
		this.totalBodyLength = bodyLength;
	}

	public void setCas(long cas) {
		this.cas = cas;
	}

	public void setBufBody(byte[] body) {
		this.bufBody = body;
	}

	public byte[] getBufKey() {
		return bufKey;
	}

	public void setBufKey(byte[] bufKey) {
		this.bufKey = bufKey;
	}

	public byte[] getBufExtra() {
		return bufExtra;
	}

	public void setBufExtra(byte[] bufExtra) {
		this.bufExtra = bufExtra;
	}

	public byte getMagic() {
		return magic;
	}

	public byte getDataType() {
		return dataType;
	}

	public void setDataType(byte dataType) {
		this.dataType = dataType;
	}

	public short getReserved() {
		return reserved;
	}

	public void setReserved(short reserved) {
		this.reserved = reserved;
	}

	public int getOpaque() {
		return opaque;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

}
