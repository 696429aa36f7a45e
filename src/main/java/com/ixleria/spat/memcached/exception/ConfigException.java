package com.ixleria.spat.memcached.exception;

/**
 * Thrown when a memcached configuration cannot be loaded or used.
 */
public class ConfigException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConfigException(String message) {
		super(message);
	}

	public ConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
