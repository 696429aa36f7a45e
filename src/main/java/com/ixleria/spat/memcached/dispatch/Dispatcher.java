package com.ixleria.spat.memcached.dispatch;

import com.ixleria.spat.memcached.communication.Server;
import com.ixleria.spat.memcached.config.MemcachedConfig;

import java.util.List;
import java.util.Map;

/**
 * Chooses the server that holds a key. op is the operation byte that MemcachedClient passes with
 * each call.
 */
public abstract class Dispatcher {

	public enum DispatcherType {
		ConsistentHashDispatcher
	}

	public static Dispatcher getDispatcher(DispatcherType type) {
		switch (type) {
		case ConsistentHashDispatcher:
		default:
			return new ConsistentHashDispatcher();
		}
	}

	public abstract void init(List<Server> servers, MemcachedConfig config);

	public abstract Server getServer(byte op, String key);

	/**
	 * The keys grouped by the server that holds them.
	 */
	public abstract Map<Server, List<String>> getServers(byte op, String[] keys);
}
