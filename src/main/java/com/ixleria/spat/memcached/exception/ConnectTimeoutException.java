package com.ixleria.spat.memcached.exception;

/**
 * Thrown when a connection to a memcached server is not made within its connect timeout.
 */
public class ConnectTimeoutException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConnectTimeoutException(String message) {
		super(message);
	}
}
