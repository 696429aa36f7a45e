package com.ixleria.spat.memcached.exception;

/**
 * Thrown when data cannot be exchanged with a memcached server.
 */
public class CommunicationException extends Exception {
	private static final long serialVersionUID = 1L;

	public CommunicationException(String message) {
		super(message);
	}
}
