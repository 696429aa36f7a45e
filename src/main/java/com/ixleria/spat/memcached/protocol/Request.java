package com.ixleria.spat.memcached.protocol;

import com.ixleria.spat.memcached.exception.ProtocolException;

import java.nio.charset.Charset;

/**
 * A command sent to a memcached server, encoded by toBytes.
 */
public abstract class Request {
	protected static final Charset utf8 = Charset.forName("UTF-8");

	public abstract byte[] toBytes() throws ProtocolException;

	/**
	 * The server echoes the session id back, so its reply can be matched to this request.
	 */
	public abstract void setSessionID(int sid);
}
