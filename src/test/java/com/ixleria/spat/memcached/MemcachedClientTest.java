/*
 * Drives one client over two MemcachedServer instances. Both servers are shared by all tests, so
 * keys left by one test are still there in the next. Most tests store values and check they come
 * back as stored. Others build extra clients with connect or an XML file to compare the servers'
 * contents, to trip the package size limit, or to stop and restart a server while watching the
 * reader and checker threads by name.
 */
package com.ixleria.spat.memcached;

import static org.junit.Assert.*;

import com.ixleria.spat.memcached.exception.ProtocolException;

import java.io.File;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MemcachedClientTest {
    private static MemcachedServer one;
    private static MemcachedServer two;
    private static MemcachedClient client;

    @BeforeClass
    public static void startServers() throws Exception {
        one = new MemcachedServer();
        two = new MemcachedServer();
        client = connect(one.address() + "," + two.address());
    }

    @AfterClass
    public static void stopServers() throws Exception {
        one.stop();
        two.stop();
    }

    private static MemcachedClient connect(String address) throws Exception {
        // Every connect client uses keyPrefix "test" and version "1", as does the XML client
        // below, and tests read keys across these clients; the serializer name is null.
        return new MemcachedClient(address, 1, 1, 1, "true", 1000, 200, "false", null, "test", "1");
    }

    @Test
    public void setThenGetReturnsEqualValues() throws Exception {
        HashMap<String, Integer> object = new HashMap<String, Integer>();
        object.put("a", 1);
        client.set("object", object);
        assertTrue(client.syncSet("text", "hello", 0, 1000));
        client.set("raw", new byte[] {1, 2, 3});

        assertEquals(object, client.get("object"));
        assertEquals("hello", client.get(String.class, "text"));
        // A byte[] value comes back as a byte[] from the untyped get.
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) client.get("raw"));
        assertNull(client.get("never-set"));
        // A missing key gives null, typed or not, rather than an exception.
        assertNull(client.get(String.class, "never-set"));
    }

    @Test
    public void valueLargerThanOneReadArrivesWhole() throws Exception {
        // 512 * 1024 = 524288 bytes; (byte) i repeats 0 to 255, so a chunk placed at the wrong
        // offset fails the comparison.
        byte[] large = new byte[512 * 1024];
        for (int i = 0; i < large.length; i++) {
            large[i] = (byte) i;
        }
        assertTrue(client.syncSet("large", large, 0, 2000));
        assertArrayEquals(large, (byte[]) client.get("large", 2000));
    }

    @Test
    public void replyOverMaxPakageSizeIsDroppedAndTheChannelStillWorks() throws Exception {
        // The 1010-byte value comes back in a 1038-byte frame, over the 1024-byte limit.
        File file = File.createTempFile("memcached", ".xml");
        file.deleteOnExit();
        FileWriter writer = new FileWriter(file);
        // The same keyPrefix and version as connect, so "big", written through connect(one), is
        // the key small reads.
        writer.write("<memcached keyPrefix=\"test\" version=\"1\"><servers><add address=\"127.0.0.1\" port=\"" + one.port
                + "\"/></servers><socketPool maxPakageSize=\"1024\" readTimeOut=\"500\"/></memcached>");
        writer.close();
        MemcachedClient small = MemcachedClient.getInstrance(file.getPath());

        // Stored through a connect client, which sets no maxPakageSize, so the store itself
        // succeeds.
        assertTrue(connect(one.address()).syncSet("big", new byte[1010], 0, 1000));
        assertNull(small.get("big"));
        // The same client then stores and reads a small value, which only works if the dropped
        // frame's bytes were skipped whole.
        assertTrue(small.syncSet("after", "ok", 0, 1000));
        assertEquals("ok", small.get("after"));
    }

    @Test
    public void addOnlyWhenMissingAndReplaceOnlyWhenPresent() throws Exception {
        // The servers are shared across tests, so the key is deleted first to make the first
        // syncAdd find it missing.
        client.syncDelete("added", 1000);
        assertTrue(client.syncAdd("added", "first", 0, 1000));
        assertFalse(client.syncAdd("added", "second", 0, 1000));
        // An add without sync on an existing key is refused too, so the value stays "first".
        client.add("added", "third");
        assertEquals("first", client.get("added"));

        client.syncDelete("replaced", 1000);
        assertFalse(client.syncReplace("replaced", "first", 0, 1000));
        client.replace("replaced", "second");
        // A replace on a missing key stores nothing, so the key stays missing.
        assertNull(client.get("replaced"));
        client.set("replaced", "first");
        assertTrue(client.syncReplace("replaced", "second", 0, 1000));
        client.replace("replaced", "third");
        assertEquals("third", client.get("replaced"));
    }

    @Test
    public void deletedKeysAreGone() throws Exception {
        String[] keys = {"d1", "d2", "d3", "d4", "d5", "d6"};
        for (String key : keys) {
            client.set(key, key);
        }
        client.delete("d1");
        assertTrue(client.syncDelete("d2", 1000));
        // A second delete of the same key reports false because the key is already gone.
        assertFalse(client.syncDelete("d2", 1000));
        client.deletes(new String[] {"d3", "d4", "d5", "d6"});
        for (String key : keys) {
            assertNull(client.get(key));
        }
    }

    @Test
    public void getsMapAndGetsReadKeysFromBothServers() throws Exception {
        String[] keys = new String[20];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = "many" + i;
            client.set(keys[i], "value" + i);
        }
        String[] withMiss = Arrays.copyOf(keys, keys.length + 1);
        withMiss[keys.length] = "many-missing";

        // getsMap keeps an entry for each requested key, with a missing one mapped to null, so 21
        // keys give 21 entries.
        Map<String, String> map = client.getsMap(withMiss);
        assertEquals(withMiss.length, map.size());
        for (int i = 0; i < keys.length; i++) {
            assertEquals("value" + i, map.get(keys[i]));
        }
        assertTrue(map.containsKey("many-missing"));
        assertNull(map.get("many-missing"));

        // gets leaves out missing values, and its order is not checked, only that all 20 found
        // values are present.
        List<String> values = client.gets(withMiss);
        List<String> expected = new ArrayList<String>();
        for (int i = 0; i < keys.length; i++) {
            expected.add("value" + i);
        }
        assertEquals(keys.length, values.size());
        assertTrue(values.containsAll(expected));
    }

    @Test
    public void incrAndDecrCountOnARawCounter() throws Exception {
        // Stored as raw bytes, so the server sees digits it can count with. Traced, 10 becomes 11,
        // 16, 15 and then 12, and the stored text reads "12" afterwards.
        client.set("counter", "10".getBytes("UTF-8"));
        assertEquals(11, client.incr("counter"));
        assertEquals(16, client.incr("counter", 5));
        assertEquals(15, client.decr("counter"));
        assertEquals(12, client.decr("counter", 3));
        assertEquals("12", new String((byte[]) client.get("counter"), "UTF-8"));

        // Both counter calls on "ten" must throw ProtocolException rather than return a number.
        client.set("word", "ten".getBytes("UTF-8"));
        try {
            client.incr("word");
            fail("incr of a non-numeric value");
        } catch (ProtocolException expected) {
        }
        try {
            client.decr("word");
            fail("decr of a non-numeric value");
        } catch (ProtocolException expected) {
        }
    }

    @Test
    public void keysSpreadOverBothServersAndEachLivesOnOne() throws Exception {
        // Single-server clients with the same prefix read what the two-server client wrote, so for
        // each key exactly one of them finds it.
        MemcachedClient onlyOne = connect(one.address());
        MemcachedClient onlyTwo = connect(two.address());
        int onOne = 0;
        int onTwo = 0;
        for (int i = 0; i < 50; i++) {
            String key = "spread" + i;
            assertTrue(client.syncSet(key, "v", 0, 1000));
            boolean inOne = onlyOne.get(key) != null;
            boolean inTwo = onlyTwo.get(key) != null;
            assertTrue(key + " must be on exactly one server", inOne != inTwo);
            onOne += inOne ? 1 : 0;
            onTwo += inTwo ? 1 : 0;
        }
        // 10 of 50 keys per server is a loose bound; it fails only on a heavily skewed split.
        assertTrue("keys on first server: " + onOne, onOne >= 10);
        assertTrue("keys on second server: " + onTwo, onTwo >= 10);
    }

    @Test
    public void clientReconnectsToARestartedServer() throws Exception {
        // Its own server, so stopping it leaves the shared servers running for the other tests.
        MemcachedServer server = new MemcachedServer();
        MemcachedClient restarted = connect(server.address());
        assertTrue(restarted.syncSet("k", "before", 0, 1000));
        server.stop();

        // The reader must not spin on the closed connection.
        Thread.sleep(300);
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        long reader = threadId("memcache reader[0]");
        long cpu = threads.getThreadCpuTime(reader);
        Thread.sleep(500);
        // getThreadCpuTime is in nanoseconds, so 200000000 is 200 ms of CPU within a 500 ms idle
        // wait; a thread spinning on the closed connection would use nearly all 500.
        assertTrue("reader busy while idle", threads.getThreadCpuTime(reader) - cpu < 200000000L);

        // Failed calls start one checker, however many there are.
        for (int i = 0; i < 5; i++) {
            restarted.set("k", "down");
            assertNull(restarted.get("k"));
        }
        // ServerChecker returns at once while the server is not Normal, so five rounds of failed
        // calls leave a single checker thread named after the server.
        assertEquals(1, countThreads("memcache checker[" + server.address() + "]"));

        server.start();
        String value = null;
        // Up to 50 rounds of 100 ms give the checker about 5 s to reconnect; the set is repeated
        // each round because one sent before the channel came back may be lost.
        for (int i = 0; i < 50 && value == null; i++) {
            Thread.sleep(100);
            restarted.set("k", "after");
            value = restarted.get("k");
        }
        assertEquals("after", value);
        // Once a channel is back, the checker sets the server Normal and its thread ends.
        assertEquals(0, countThreads("memcache checker[" + server.address() + "]"));

        // A client that only waits for replies starts the checker too.
        server.stop();
        Thread.sleep(300);
        assertNull(restarted.get("k"));
        assertEquals(1, countThreads("memcache checker[" + server.address() + "]"));
        server.start();
        // Waits until the checker thread is gone, meaning a channel is back, so the syncSet after
        // it can succeed.
        for (int i = 0; i < 50 && countThreads("memcache checker[" + server.address() + "]") > 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(restarted.syncSet("k", "again", 0, 1000));
        server.stop();
    }

    /**
     * A missing name throws AssertionError, so the test fails here rather than reading CPU time
     * for a made-up id.
     */
    private static long threadId(String name) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name)) {
                return thread.getId();
            }
        }
        throw new AssertionError("no thread " + name);
    }

    private static int countThreads(String name) {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The name must match exactly, and only live threads count, so a checker that has just
            // finished is not counted.
            count += thread.getName().equals(name) && thread.isAlive() ? 1 : 0;
        }
        return count;
    }
}
