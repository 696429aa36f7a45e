/*
 * Encodes a batch lookup as one buffer of back-to-back Get frames, one per key in list order, each
 * serialized through Get.toBytes. An empty list yields an empty array, and stream failures surface
 * as ProtocolException.
 */
package com.ixleria.spat.memcached.protocol.binary;

import com.ixleria.spat.memcached.exception.ProtocolException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

class GetMulti extends BinaryRequest {

	private List<String> keyList;

	public GetMulti(List<String> key) {
		this.keyList = key;
	}

	public byte[] toBytes() throws ProtocolException {
		ByteArrayOutputStream stream = null;
		try {
			stream = new ByteArrayOutputStream();
			for (String key : this.keyList) {
				Get get = new Get(key, (byte) 0);
				// Every frame shares this request's opaque, so all replies carry the same session
				// ID.
				get.setSessionID(this.getSessionID());
				stream.write(get.toBytes());
			}
			return stream.toByteArray();
		} catch (IOException ex) {
			throw new ProtocolException("create MultiGet error", ex);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					throw new ProtocolException("MultiGet close stream error",
							e);
				}
			}
		}
	}

	public List<String> getKeyList() {
		return keyList;
	}

	public void setKeyList(List<String> keyList) {
		this.keyList = keyList;
	}

}
