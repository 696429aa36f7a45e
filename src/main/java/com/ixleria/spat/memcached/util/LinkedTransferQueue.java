package com.ixleria.spat.memcached.util;

/**
 * The JDK's unbounded {@link java.util.concurrent.LinkedTransferQueue}, as a {@link TransferQueue}.
 */
public class LinkedTransferQueue<E> extends java.util.concurrent.LinkedTransferQueue<E> implements TransferQueue<E> {
	private static final long serialVersionUID = 1L;
}
