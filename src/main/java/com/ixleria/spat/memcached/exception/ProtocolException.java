package com.ixleria.spat.memcached.exception;

/**
 * Thrown when a request cannot be encoded or a response cannot be decoded, or when a counter
 * reply reports an error status.
 */
public class ProtocolException extends Exception {
	private static final long serialVersionUID = 1L;

	public ProtocolException(String message) {
		super(message);
	}

	public ProtocolException(String message, Throwable cause) {
		super(message, cause);
	}
}
