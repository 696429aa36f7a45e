/*
 * Builds one Server per configured entry, all sharing the socket pool settings and protocol
 * factory.
 */
package com.ixleria.spat.memcached.communication;

import com.ixleria.spat.memcached.config.MemcachedConfig;
import com.ixleria.spat.memcached.config.ServerConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 包含多个Server
 */
public class ServerPool {
	public ServerPool(MemcachedConfig conf) {
		for (ServerConfig servConf : conf.getServers()) {
			try {
				Server serv = new Server(servConf, conf.getSoketPool(), conf.getProtocolFactory());
				servList.add(serv);
			} catch (IOException ex) {
				// A server whose pool cannot be created is left out, so list positions can differ
				// from the config order.
				logger.error("create server error in ServerPool", ex);
			}
		}
	}

	public Server getServer(int idx) {
		// Indexes past the end give null; a negative index makes get throw.
		if (idx < servList.size())
			return servList.get(idx);
		return null;
	}

	public List<Server> getAllServer() {
		return this.servList;
	}

	private static final Log logger = LogFactory.getLog(ServerPool.class);
	private final List<Server> servList = new ArrayList<Server>();
}
