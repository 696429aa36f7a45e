package com.ixleria.spat.memcached.communication;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Brings a server back after its channels failed: while its channel pool is empty, a background
 * thread tries to open a channel every maintSleep ms. The server is Dead until a channel is
 * there, then Normal again.
 */
class ServerChecker {
	private static final Log logger = LogFactory.getLog(ServerChecker.class);

	public static void check(final Server server) {
		// A server that is not Normal is already being checked.
		synchronized (server) {
			if (server.getState() != ServerState.Normal)
				return;
			server.setState(ServerState.Dead);
		}
		Thread thread = new Thread(new Runnable() {
			public void run() {
				ChannelPool pool = server.getChannelPool();
				while (pool.count() == 0) {
					try {
						pool.createAddChannel();
					} catch (Exception ex) {
						logger.warn("reconnect to " + server + " failed: " + ex);
						try {
							Thread.sleep(server.getSockPoolConfig().getMaintSleep());
						} catch (InterruptedException e) {
							logger.error(e);
						}
					}
				}
				logger.info("reconnected to " + server);
				synchronized (server) {
					server.setState(ServerState.Normal);
				}
			}
		});
		thread.setName("memcache checker[" + server + "]");
		thread.setDaemon(true);
		thread.start();
	}
}
