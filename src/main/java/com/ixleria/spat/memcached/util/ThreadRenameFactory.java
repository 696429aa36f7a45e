package com.ixleria.spat.memcached.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each thread after the given name and a running number, and makes it a daemon so it does
 * not keep the JVM alive.
 */
public class ThreadRenameFactory implements ThreadFactory {
	private final AtomicInteger count = new AtomicInteger();
	private final String name;

	public ThreadRenameFactory(String name) {
		this.name = name;
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread thread = new Thread(r);
		thread.setName(name + "[" + count.getAndIncrement() + "]");
		thread.setDaemon(true);
		return thread;
	}
}
