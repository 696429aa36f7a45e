/*
 * Decodes a memcached binary-protocol response frame into a BinaryResponse. fromByte validates the
 * header, reads its fixed big-endian fields and slices the extras, key and value out of the body
 * that follows. The status word sits where requests carry their reserved field and is turned into
 * a ResponseStatus. getBody(serializer, type) then recovers a stored value, returning the raw
 * bytes when the flags in the extras carry 0x100 and deserializing them otherwise.
 */
package com.ixleria.spat.memcached.protocol.binary;

import com.ixleria.spat.memcached.exception.ProtocolException;
import com.ixleria.spat.memcached.exception.SerializerException;
import com.ixleria.spat.memcached.protocol.ByteConverter;
import com.ixleria.spat.memcached.protocol.Response;
import com.ixleria.spat.memcached.protocol.ResponseStatus;
import com.ixleria.spat.memcached.serializer.ISerializer;

class BinaryResponse extends Response {

	protected static final int HEADER_LENGTH = 24;

	private byte magic = Magic.RESPONSE_MAGIC;
	private byte dataType;
	private ResponseStatus status;
	private int opaque;
	private byte opCode;
	private short keyLength;
	private byte extrasLength;
	private int totalBodyLength;
	private long cas;
	private byte[] bufKey;
	private byte[] bufExtra;
	private byte[] bufBody;
	private String key;

	public static BinaryResponse fromByte(byte[] buf) throws ProtocolException {
		// Only the fixed header is checked here; the extras, key and body copies below assume buf
		// also holds the full declared body.
		if (buf.length < HEADER_LENGTH) {
			throw new ProtocolException("protocol length(" + buf.length
					+ ") less than header length(" + HEADER_LENGTH + ")");
		}

		BinaryResponse br = new BinaryResponse();
		int idx = 0;

		// Post-increment keeps idx at the next unread byte, and every field read afterwards
		// depends on this running offset.
		byte magic = buf[idx++];
		if (magic != Magic.RESPONSE_MAGIC) {
			throw new ProtocolException("magic illegal receive magic=" + magic
					+ " Magic.RESPONSE_MAGIC=" + Magic.RESPONSE_MAGIC);
		}
		br.setMagic(magic);

		br.setOpCode(buf[idx++]);

		br.setKeyLength(ByteConverter.bytesToShortBigEndian(buf, idx));
		idx += 2;

		br.setExtrasLength(buf[idx++]);

		br.setDataType(buf[idx++]);

		// Offsets 6-7 hold the two-byte status, which ResponseStatus.createStatus maps to its
		// type.
		br.setStatus(ResponseStatus.createStatus(ByteConverter
				.bytesToShortBigEndian(buf, idx)));
		idx += 2;

		br.setTotalBodyLength(ByteConverter.bytesToIntBigEndian(buf, idx));
		idx += 4;

		br.setOpaque(ByteConverter.bytesToIntBigEndian(buf, idx));
		idx += 4;

		br.setCas(ByteConverter.bytesToLongBigEndian(buf, idx));
		idx += 8;

		// Extras come first in the body; for a get response they hold the four-byte flags word
		// that getBody reads.
		if (br.getExtrasLength() > 0) {
			byte[] bufExtra = new byte[br.getExtrasLength()];
			System.arraycopy(buf, idx, bufExtra, 0, bufExtra.length);
			br.setBufExtra(bufExtra);
			idx += bufExtra.length;
		}

		if (br.getKeyLength() > 0) {
			byte[] bufKey = new byte[br.getKeyLength()];
			System.arraycopy(buf, idx, bufKey, 0, bufKey.length);
			br.setBufKey(bufKey);
			br.key = new String(bufKey, utf8);
			idx += bufKey.length;
		}

		// The value is whatever the body holds beyond extras and key; example: body length 13 with
		// 4 extras bytes and no key leaves a 9-byte value.
		int bodyLen = br.getTotalBodyLength() - br.getExtrasLength()
				- br.getKeyLength();
		// An empty value leaves bufBody null rather than a zero-length array.
		if (bodyLen > 0) {
			byte[] bufBody = new byte[bodyLen];
			System.arraycopy(buf, idx, bufBody, 0, bodyLen);
			br.setBufBody(bufBody);
			idx += bodyLen;
		}

		return br;
	}

	@SuppressWarnings("unchecked")
	public <T> T getBody(ISerializer serializer, Class<T> t)
			throws SerializerException {
		// Without extras there are no flags to inspect, so null is returned.
		if (bufExtra == null) {
			return null;
		}
		// The flags are read as a big-endian int from the start of the extras, matching how Store
		// writes them into its first four bytes.
		int flags = ByteConverter.bytesToIntBigEndian(bufExtra);
		// 0x100 marks a raw byte[] value stored without serialization
		if ((flags & 0x100) == 0x100) {
			// The unchecked cast is erased at runtime, so a caller asking for a type other than
			// byte[] fails only where the result is used.
			return (T) this.bufBody;
		} else {
			return serializer.deSerialize(this.bufBody, t);
		}
	}

	public String getKey() {
		return key;
	}

	public ResponseStatus getStatus() {
		return status;
	}

	public byte[] getBody() {
		return bufBody;
	}

	public byte[] getExtras() {
		return bufExtra;
	}

	public String toString() {
		StringBuilder sbReq = new StringBuilder();
		sbReq.append("magic=").append(magic);
		sbReq.append(" dataType=").append(dataType);
		sbReq.append(" status=").append(status);
		sbReq.append(" opaque=").append(opaque);
		sbReq.append(" opCode=").append(opCode);
		sbReq.append(" keyLength=").append(keyLength);
		sbReq.append(" extrasLength=").append(extrasLength);
		sbReq.append(" bodyLength=").append(totalBodyLength);
		sbReq.append(" cas=").append(cas);
		sbReq.append(" key=").append(key);
		return sbReq.toString();
	}

	public byte getDataType() {
		return dataType;
	}

	public void setDataType(byte dataType) {
		this.dataType = dataType;
	}

	public void setStatus(ResponseStatus status) {
		this.status = status;
	}

	public int getOpaque() {
		return opaque;
	}

	public void setOpaque(int opaque) {
		this.opaque = opaque;
	}

	public byte getOpCode() {
		return opCode;
	}

	public void setOpCode(byte opCode) {
		this.opCode = opCode;
	}

	public short getKeyLength() {
		return keyLength;
	}

	public void setKeyLength(short keyLength) {
		this.keyLength = keyLength;
	}

	public byte getExtrasLength() {
		return extrasLength;
	}

	public void setExtrasLength(byte extrasLength) {
		this.extrasLength = extrasLength;
	}

	public int getTotalBodyLength() {
		return totalBodyLength;
	}

	public void setTotalBodyLength(int totalBodyLength) {
		this.totalBodyLength = totalBodyLength;
	}

	public long getCas() {
		return cas;
	}

	public void setCas(long cas) {
		this.cas = cas;
	}

	public byte[] getBufKey() {
		return bufKey;
	}

	public void setBufKey(byte[] bufKey) {
		this.bufKey = bufKey;
	}

	public void setBufExtra(byte[] bufExtra) {
		this.bufExtra = bufExtra;
	}

	public void setBufBody(byte[] bufBody) {
		this.bufBody = bufBody;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public byte getMagic() {
		return magic;
	}

	public void setMagic(byte magic) {
		this.magic = magic;
	}

}
