package com.ixleria.spat.memcached.protocol;

/**
 * Status codes of the memcached binary protocol.
 */
public enum ResponseStatus {
	NO_ERROR(0x00),
	KEY_NOT_FOUND(0x01),
	KEY_EXISTS(0x02),
	VALUE_TOO_LARGE(0x03),
	INVALID_ARGUMENTS(0x04),
	ITEM_NOT_STORED(0x05),
	NON_NUMERIC_VALUE(0x06),
	UNKNOWN_COMMAND(0x81),
	OUT_OF_MEMORY(0x82);

	private final short code;

	private ResponseStatus(int code) {
		this.code = (short) code;
	}

	/**
	 * Returns null for a code the protocol does not define.
	 */
	public static ResponseStatus createStatus(short code) {
		for (ResponseStatus status : values()) {
			if (status.code == code)
				return status;
		}
		return null;
	}
}
