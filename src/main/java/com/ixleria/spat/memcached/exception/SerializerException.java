package com.ixleria.spat.memcached.exception;

/**
 * Thrown when a value cannot be serialized or deserialized.
 */
public class SerializerException extends Exception {
	private static final long serialVersionUID = 1L;

	public SerializerException(Throwable cause) {
		super(cause);
	}
}
