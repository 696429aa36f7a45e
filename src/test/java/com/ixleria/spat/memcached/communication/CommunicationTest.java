/*
 * Exercises channels against a loopback socket that accepts connections but never replies, so
 * every request can only time out. It checks that single-key and multi-key synchronous calls that
 * time out leave the pool's channel idle. It checks that, after two createAddChannel calls, three
 * getChannel calls return three distinct channels. It also checks that repeated failed connects to
 * an unresolved host do not pile up open file descriptors.
 */
package com.ixleria.spat.memcached.communication;

import static org.junit.Assert.*;

import com.ixleria.spat.memcached.config.ServerConfig;
import com.ixleria.spat.memcached.config.SocketPoolConfig;
import com.ixleria.spat.memcached.protocol.binary.BinaryProtocolFactory;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Channels to a loopback socket that takes connections and never answers.
 */
public class CommunicationTest {
    private static ServerSocket silent;

    @BeforeClass
    public static void listen() throws Exception {
        // Port 0 takes a free port; accept is never called, so clients still connect through the
        // backlog of 10 but no bytes ever come back.
        silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
    }

    @AfterClass
    public static void close() throws Exception {
        silent.close();
    }

    @Test
    public void timedOutSyncCallsLeaveNoWindowRegistered() throws Exception {
        BinaryProtocolFactory protocol = new BinaryProtocolFactory();
        Server server = new Server(new ServerConfig("127.0.0.1", silent.getLocalPort()), new SocketPoolConfig(), protocol);
        try {
            server.syncInvoke(protocol.createGet("k"), 1, 100);
            fail("no reply");
        } catch (TimeoutException expected) {
        }
        // A channel still holding the timed-out call would not report idle here.
        assertTrue(server.getChannelPool().getChannel().isIdle());
        try {
            server.syncInvokes(protocol.createGetMulti(Arrays.asList("a", "b")), 2, 100);
            fail("no reply");
        } catch (TimeoutException expected) {
        }
        assertTrue(server.getChannelPool().getChannel().isIdle());
    }

    @Test
    public void roundRobinTakesEveryChannel() throws Exception {
        ChannelPool pool = new ChannelPool(new InetSocketAddress("127.0.0.1", silent.getLocalPort()), new SocketPoolConfig());
        pool.createAddChannel();
        pool.createAddChannel();
        Set<NIOChannel> used = new HashSet<NIOChannel>();
        for (int i = 0; i < 3; i++) {
            used.add(pool.getChannel());
        }
        // A pool that kept returning one channel would leave fewer than three in the set.
        assertEquals(3, used.size());
    }

    @Test
    public void failedConnectsLeaveNoSocketOpen() throws Exception {
        InetSocketAddress addr = InetSocketAddress.createUnresolved("badhost", 11211);
        // Counts this process's open descriptors through Linux's /proc, so the test relies on that
        // filesystem.
        int before = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            try {
                new NIOChannel(addr, new SocketPoolConfig());
                fail("connected to an unknown host");
            } catch (Exception expected) {
            }
        }
        // Twenty leaked sockets would push the count past this margin, which still leaves room for
        // descriptors the JVM opens on its own.
        assertTrue(new File("/proc/self/fd").list().length - before < 10);
    }
}
