/*
 * Every test uses the one MemcachedServer started before them. Each test builds a client its own
 * way, stores with syncSet and reads back, so a failed start or a wrong server entry shows as a
 * false or a mismatch. The last test instead points a client at a socket that never replies, to
 * measure the read timeout.
 */
package com.ixleria.spat.memcached;

import static org.junit.Assert.*;

import com.ixleria.spat.memcached.config.MemConfigBean;
import com.ixleria.spat.memcached.config.MemcachedConfig;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each way a caller starts the client; each is given one malformed server entry beside the good
 * one, which must be skipped.
 */
public class ClientStartTest {
    private static MemcachedServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new MemcachedServer();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void startsFromXmlFile() throws Exception {
        File file = File.createTempFile("memcached", ".xml");
        file.deleteOnExit();
        FileWriter writer = new FileWriter(file);
        // The first add has no port and is the entry to skip; the second carries the test server's
        // port.
        writer.write("<memcached keyPrefix=\"xml\" version=\"1\"><servers>"
                + "<add address=\"127.0.0.1\"/>"
                + "<add address=\"127.0.0.1\" port=\"" + server.port + "\"/></servers>"
                + "<socketPool readTimeOut=\"1000\" maintSleep=\"200\"/>"
                + "<serializer>com.ixleria.spat.memcached.serializer.JavaSerializer</serializer>"
                + "<protocolFactory>com.ixleria.spat.memcached.protocol.binary.BinaryProtocolFactory</protocolFactory>"
                + "<udpLog>127.0.0.1:10000</udpLog></memcached>");
        writer.close();

        MemcachedClient client = MemcachedClient.getInstrance(file.getPath());
        // getInstrance returns one client per file path, so the second call gets the same object.
        assertSame(client, MemcachedClient.getInstrance(file.getPath()));
        assertTrue(client.syncSet("k", "from xml", 0, 1000));
        assertEquals("from xml", client.get("k"));
    }

    @Test
    public void startsFromBean() throws Exception {
        MemConfigBean bean = new MemConfigBean();
        // "badhost" has no port, the entry the client must pass over while still using the good
        // address.
        bean.setAddress(server.address() + ",badhost");
        bean.setReadTimeOut(1000);
        bean.setMaintSleep(200);
        bean.setKeyPrefix("bean");
        bean.setVersion("1");
        MemcachedConfig holder = new MemcachedConfig();
        // The bean goes into the holder before getInstrance, which builds the config from it.
        holder.setConfigbean(bean);

        MemcachedClient client = new MemcachedClient(holder.getInstrance());
        assertTrue(client.syncSet("k", "from bean", 0, 1000));
        assertEquals("from bean", client.get("k"));
    }

    @Test
    public void startsFromFlatValuesWithFastjsonSerializer() throws Exception {
        MemcachedClient client = new MemcachedClient(server.address() + ",badhost", 1, 1, 1, "true", 1000, 200, "false",
                "com.ixleria.spat.memcached.serializer.FastjsonSerializer", "flat", "1");
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("name", "memcached");
        map.put("port", 11211);

        assertTrue(client.syncSet("text", "from flat values", 0, 1000));
        assertTrue(client.syncSet("map", map, 0, 1000));
        assertEquals("from flat values", client.get("text"));
        // assertEquals compares the maps entry by entry, so 11211 must come back as an Integer,
        // not a Long or a String.
        assertEquals(map, client.get("map"));

        Point point = new Point();
        point.x = 3;
        // Point is not Serializable, so this store works only with a serializer other than Java
        // serialization; get(Point.class, ...) passes the class so the value can be rebuilt as a
        // Point.
        assertTrue(client.syncSet("point", point, 0, 1000));
        assertEquals(3, client.get(Point.class, "point").x);
    }

    public static class Point {
        public int x;
    }

    @Test
    public void readTimeOutFromBeanBoundsTheWaitForAReply() throws Exception {
        // Port 0 picks a free port. The kernel queues up to 10 connections in the backlog, but
        // nothing ever reads or replies, so the client waits on its read timeout.
        ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        MemConfigBean bean = new MemConfigBean();
        bean.setAddress("127.0.0.1:" + silent.getLocalPort());
        bean.setReadTimeOut(1500);
        MemcachedConfig holder = new MemcachedConfig();
        holder.setConfigbean(bean);
        MemcachedClient client = new MemcachedClient(holder.getInstrance());

        long start = System.currentTimeMillis();
        assertNull(client.get("k"));
        // With a 1500 ms timeout, the check allows the wait to end up to 100 ms early.
        assertTrue(System.currentTimeMillis() - start >= 1400);
        silent.close();
    }
}
