/*
 * Keeps the open NIOChannels to one server address and hands them out in turn. The list and the
 * round-robin counter are guarded by locker, which getChannel, destroy and createAddChannel all
 * take, so channels can be added or removed while others are handed out.
 */
package com.ixleria.spat.memcached.communication;

import com.ixleria.spat.memcached.config.SocketPoolConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class ChannelPool {
    public ChannelPool(InetSocketAddress addr, SocketPoolConfig config) throws IOException {
        this.addr = addr;
        this.config = config;

        // Connection failures are only logged; the constructor throws only when connections were
        // asked for and none opened. With initConn 0 the pool starts empty and getChannel throws
        // until a channel is added.
        for (int i = 0; i < config.getInitConn(); i++) {
            try {
                this.createAddChannel();
            } catch (Exception ex) {
                logger.error("create sock error in SockPool", ex);
            }
        }

        if (channelList.size() == 0 && config.getInitConn() > 0) {
            throw new IOException("create sockpool error:" + addr.toString());
        }
    }

    public NIOChannel getChannel() throws IOException {
        NIOChannel sock = null;
        // Under the lock that destroy takes, so no channel is removed between the size check and
        // get.
        synchronized (locker) {
            if (channelList.size() == 0) {
                throw new IOException("connection pool(" + addr + ") is empty");
            } else {
                // Round robin. Example: 3 channels and rr 5 give 5 % 3 = 2; the sign bit is masked
                // off so the index stays positive after rr wraps.
                int idx = (rr++ & Integer.MAX_VALUE) % channelList.size();
                sock = channelList.get(idx);
            }
        }
        return sock;
    }

    public void destroy(NIOChannel channel) {
        if (channel != null) {
            logger.warn("socket destroyed!--" + channel.toString());
            synchronized (locker) {
                try {
                    channelList.remove(channel);
                    // The channel is closed even when it was not in the list, and any error here
                    // is logged, not thrown.
                    channel.close();
                } catch (Throwable er) {
                    logger.error("socket destroy error!--" + channel.toString(), er);
                }
            }
        }
    }

    public int count() {
        // Read without the lock, so the size may already be stale when used.
        return channelList.size();
    }

    public void createAddChannel() throws Exception {
        synchronized (locker) {
            if (channelList.size() >= config.getMaxConn()) {
                throw new Exception("connection pool is full maxConn:" + config.getMaxConn());
            }
            // The NIOChannel constructor connects before returning, so the lock is held for the
            // whole connect and other pool calls wait on it.
            NIOChannel sock = new NIOChannel(this.addr, this.config);
            channelList.add(sock);
        }
    }

    private static final Log logger = LogFactory.getLog(ChannelPool.class);
    private final List<NIOChannel> channelList = new ArrayList<NIOChannel>();
    private final Object locker = new Object();
    private SocketPoolConfig config;
    private InetSocketAddress addr;
    private int rr = 0;
}
