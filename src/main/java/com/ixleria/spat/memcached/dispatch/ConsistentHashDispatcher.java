package com.ixleria.spat.memcached.dispatch;

import com.ixleria.spat.memcached.communication.Server;
import com.ixleria.spat.memcached.config.MemcachedConfig;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Consistent hashing: each server stands on a ring at VIRTUAL_NODES points hashed from its
 * ip:port, and a key belongs to the first point at or after its own hash, wrapping around. A key
 * keeps its server as long as the server list is the same, and the keys spread over all servers.
 */
class ConsistentHashDispatcher extends Dispatcher {
	private static final int VIRTUAL_NODES = 160;
	private static final Charset utf8 = Charset.forName("UTF-8");
	private final TreeMap<Long, Server> ring = new TreeMap<Long, Server>();

	@Override
	public void init(List<Server> servers, MemcachedConfig config) {
		for (Server server : servers) {
			for (int i = 0; i < VIRTUAL_NODES; i++) {
				ring.put(hash(server.toString() + "-" + i), server);
			}
		}
	}

	@Override
	public Server getServer(byte op, String key) {
		Map.Entry<Long, Server> entry = ring.ceilingEntry(hash(key));
		return entry == null ? ring.firstEntry().getValue() : entry.getValue();
	}

	@Override
	public Map<Server, List<String>> getServers(byte op, String[] keys) {
		Map<Server, List<String>> map = new HashMap<Server, List<String>>();
		for (String key : keys) {
			Server server = getServer(op, key);
			List<String> list = map.get(server);
			if (list == null) {
				list = new ArrayList<String>();
				map.put(server, list);
			}
			list.add(key);
		}
		return map;
	}

	/**
	 * The first four bytes of the key's MD5, as an unsigned int.
	 */
	private static long hash(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(utf8));
			return ((long) (digest[0] & 0xFF) << 24) | ((digest[1] & 0xFF) << 16) | ((digest[2] & 0xFF) << 8) | (digest[3] & 0xFF);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
