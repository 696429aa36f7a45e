package com.ixleria.spat.memcached.protocol;

import com.ixleria.spat.memcached.exception.SerializerException;
import com.ixleria.spat.memcached.serializer.ISerializer;

import java.nio.charset.Charset;

/**
 * A reply from a memcached server, decoded from one complete frame.
 */
public abstract class Response {
	protected static final Charset utf8 = Charset.forName("UTF-8");

	public abstract ResponseStatus getStatus();

	/**
	 * The raw value, or null when the reply has none.
	 */
	public abstract byte[] getBody();

	/**
	 * The value as an object, read back with the serializer it was stored with.
	 */
	public abstract <T> T getBody(ISerializer serializer, Class<T> t) throws SerializerException;
}
