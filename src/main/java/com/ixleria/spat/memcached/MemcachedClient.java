package com.ixleria.spat.memcached;

import com.ixleria.spat.memcached.communication.Server;
import com.ixleria.spat.memcached.communication.ServerPool;
import com.ixleria.spat.memcached.config.MemConfigBean;
import com.ixleria.spat.memcached.config.MemcachedConfig;
import com.ixleria.spat.memcached.config.ServerConfig;
import com.ixleria.spat.memcached.config.SocketPoolConfig;
import com.ixleria.spat.memcached.dispatch.Dispatcher;
import com.ixleria.spat.memcached.exception.ConfigException;
import com.ixleria.spat.memcached.exception.ProtocolException;
import com.ixleria.spat.memcached.protocol.ByteConverter;
import com.ixleria.spat.memcached.protocol.IProtocolFactory;
import com.ixleria.spat.memcached.protocol.Request;
import com.ixleria.spat.memcached.protocol.Response;
import com.ixleria.spat.memcached.protocol.ResponseStatus;
import com.ixleria.spat.memcached.serializer.ISerializer;
import com.ixleria.spat.memcached.util.ThreadRenameFactory;
import com.ixleria.spat.memcached.util.UDPClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MemcachedClient {
    private static final Log logger = LogFactory.getLog(MemcachedClient.class);
    /**
     * Clients cached by config path for getInstrance; the two public constructors look under the
     * fixed key "config" instead. Reads happen both outside and inside the lock, so the map itself
     * is synchronized.
     */
    private static final Map<String, MemcachedClient> mapInstances = Collections.synchronizedMap(new HashMap<>());
    /**
     * One lock for the whole class, so only one thread at a time can build a client or run
     * constructor setup, whatever the path.
     */
    private static final Object locker = new Object();
    /**
     * Fixed 1000 ms limit used by the overloads that take a Class but no timeout, regardless of
     * the configured read timeout.
     */
    private static final int WAIT_TIMEOUT = 1000;
    /**
     * Built from the config and given the serializer during setup; every request in this class is
     * created through it.
     */
    private IProtocolFactory protocolFactory;
    /**
     * Maps a full key to a Server; getServers also groups several keys by server for gets.
     */
    private Dispatcher dispatcher;
    /**
     * Decodes response bodies in get and gets; it is the same instance the factory received, so
     * values are read back the way they were written.
     */
    private ISerializer serializer;
    private MemcachedConfig config;
    private MemConfigBean configbean;

    public MemConfigBean getConfigbean() {
        return this.configbean;
    }

    public void setConfigbean(MemConfigBean configbean) {
        this.configbean = configbean;
    }

    public MemcachedConfig getConfig() {
        return this.config;
    }

    /**
     * Replacing the config changes the key prefix and version used by later calls, but not the
     * dispatcher, factory, serializer or default timeout already built from the earlier config.
     */
    public void setConfig(MemcachedConfig config) {
        this.config = config;
    }

    /**
     * Flags value sent with every set, add and replace request; nothing in this class changes it.
     */
    private int FLAGS = 0;
    /**
     * In milliseconds; setup replaces it with the socket pool's read timeout. It is used by
     * overloads that take no timeout, and as the wait limit in deletes.
     */
    private int DEFAULT_TIMEOUT = 1000;
    /**
     * Per-instance pool that creates threads as needed for deletes, getsMap and gets, with names
     * supplied by ThreadRenameFactory.
     */
    private ExecutorService executor = Executors.newCachedThreadPool(new ThreadRenameFactory("memcache multi get thread"));

    /**
     * Builds a MemcachedConfig from single values. A null keyPrefix or version keeps the config
     * defaults, and connection counts of zero or less keep the pool defaults. Every failure,
     * including a port that isn't a number, a serializer class that can't be loaded, or the
     * IOException for an empty pool, is rethrown wrapped in ConfigException.
     */
    public MemcachedClient(String address, int initConn, int minConn, int maxConn, String aliveCheck, int readTimeOut, int maintSleep, String nagle, String serializer, String keyPrefix, String version) throws ConfigException, IOException {
        try {
            MemcachedConfig memcachedConfig = new MemcachedConfig();
            logger.info("load spring bean MemConfigBean config!");
            if(keyPrefix != null) {
                memcachedConfig.setKeyPrefix(keyPrefix);
            }

            if(version != null) {
                memcachedConfig.setVersion(version);
            }

            // The address is a comma-separated list of host:port entries, with spaces around host
            // and port trimmed; a null or empty address leaves the config's server list unchanged.
            if(address != null && address.length() > 0) {
                String[] serverArr = address.split(",");
                if(serverArr.length > 0) {
                    ServerConfig[] serverList = new ServerConfig[serverArr.length];
                    // j is the index of the last filled slot. Entries that don't split into
                    // exactly two parts are skipped, and the array is cut after slot j. For
                    // example, "a:1,b,c:2" gives [a:1, c:2].
                    int j = -1;

                    for(String server : serverArr) {
                        if(server.split(":").length == 2) {
                            ++j;
                            serverList[j] = new ServerConfig(server.split(":")[0].trim(), Integer.parseInt(server.split(":")[1].trim()));
                        }
                    }

                    memcachedConfig.setServers(Arrays.copyOf(serverList, j + 1));
                }
            }

            SocketPoolConfig socketPool = new SocketPoolConfig();
            if(initConn > 0) {
                socketPool.setInitConn(initConn);
            }

            if(minConn > 0) {
                socketPool.setMinConn(minConn);
            }

            if(maxConn > 0) {
                socketPool.setMaxConn(maxConn);
            }

            // These values are set even when they are zero, but a readTimeOut of zero or less keeps
            // the default. DEFAULT_TIMEOUT is later read from the pool's getReadTimeOut.
            socketPool.setMaintSleep(maintSleep);
            if(readTimeOut > 0) {
                socketPool.setReadTimeOut(readTimeOut);
            }
            // Boolean.parseBoolean returns true only for "true" in any letter case, so null or any
            // other text sets both options to false.
            socketPool.setAliveCheck(Boolean.parseBoolean(aliveCheck));
            socketPool.setNagle(Boolean.parseBoolean(nagle));
            memcachedConfig.setSoketPool(socketPool);
            if(serializer != null && serializer.length() > 0) {
                // The named class must be an ISerializer that reflection can build with no
                // arguments; otherwise newInstance or the cast throws and the error becomes a
                // ConfigException. With no class given, the config's own serializer stays.
                memcachedConfig.setSerializer((ISerializer)Class.forName(serializer).newInstance());
            }

            this.config = memcachedConfig;
            // Setup runs only when no client is stored under "config"; the lookup is made once
            // without the lock and again while holding it.
            MemcachedClient client = mapInstances.get("config");
            if(client == null) {
                synchronized(locker) {
                    client = mapInstances.get("config");
                    if(client == null) {
                        // The socket pool's read timeout becomes the limit for every call that
                        // takes no timeout.
                        this.DEFAULT_TIMEOUT = memcachedConfig.getSoketPool().getReadTimeOut();
                        this.protocolFactory = memcachedConfig.getProtocolFactory();
                        this.serializer = memcachedConfig.getSerializer();
                        System.out.println("this.config.getSerializer()==" + memcachedConfig.getSerializer().getClass());
                        // The factory must hold the serializer before any request is built,
                        // because set, add and replace pass the raw value to it.
                        this.protocolFactory.setSerializer(this.serializer);
                        ServerPool servPool = new ServerPool(memcachedConfig);
                        // An empty pool stops setup with an IOException that lists each configured
                        // server as ip:port; in this constructor it then reaches the caller as
                        // ConfigException.
                        if(servPool.getAllServer().size() <= 0) {
                            StringBuilder sbERR = new StringBuilder("can't connect to memcache server:");
                            for(ServerConfig sc : memcachedConfig.getServers()) {
                                sbERR.append(sc.getIp()).append(":").append(sc.getPort()).append(" ");
                            }

                            throw new IOException(sbERR.toString());
                        }

                        this.dispatcher = Dispatcher.getDispatcher(Dispatcher.DispatcherType.ConsistentHashDispatcher);
                        // The dispatcher receives every pooled server, so getServer and getServers
                        // can route among all of them.
                        this.dispatcher.init(servPool.getAllServer(), memcachedConfig);
                        UDPClient.createInstrance(memcachedConfig.getUdpServer().getIp(), memcachedConfig.getUdpServer().getPort(), "utf-8");
                        mapInstances.put("config", client);
                    }
                }
            }

        } catch (Exception ex) {
            throw new ConfigException("load loadSpringConfig error,place check MemcachedConfig.xml. :", ex);
        }
    }

    /**
     * Uses the given config as it is and runs the same setup under the same "config" check. Here,
     * unlike the string-based constructor, the IOException for an empty pool reaches the caller
     * unwrapped.
     */
    public MemcachedClient(MemcachedConfig initconfig) throws ConfigException, IOException {
        this.config = initconfig;
        MemcachedClient memcachedClient = mapInstances.get("config");
        if(memcachedClient == null) {
            synchronized(locker) {
                memcachedClient = mapInstances.get("config");
                if(memcachedClient == null) {
                    this.DEFAULT_TIMEOUT = initconfig.getSoketPool().getReadTimeOut();
                    this.protocolFactory = initconfig.getProtocolFactory();
                    this.serializer = initconfig.getSerializer();
                    System.out.println("this.config.getSerializer()==" + initconfig.getSerializer().getClass());
                    this.protocolFactory.setSerializer(this.serializer);
                    ServerPool servPool = new ServerPool(initconfig);
                    if(servPool.getAllServer().size() <= 0) {
                        StringBuilder sbERR = new StringBuilder("can't connect to memcache server:");
                        for(ServerConfig sc : initconfig.getServers()) {
                            sbERR.append(sc.getIp()).append(":").append(sc.getPort()).append(" ");
                        }

                        throw new IOException(sbERR.toString());
                    }

                    this.dispatcher = Dispatcher.getDispatcher(Dispatcher.DispatcherType.ConsistentHashDispatcher);
                    this.dispatcher.init(servPool.getAllServer(), initconfig);
                    UDPClient.createInstrance(initconfig.getUdpServer().getIp(), initconfig.getUdpServer().getPort(), "utf-8");
                    mapInstances.put("config", memcachedClient);
                }
            }
        }

    }

    /**
     * Loads the config from confPath and always runs setup, with no lookup in the shared map;
     * being private, it is reached only through getInstrance, which does the caching.
     */
    private MemcachedClient(String confPath) throws ConfigException, IOException {
        this.config = MemcachedConfig.getInstrance(confPath);
        this.DEFAULT_TIMEOUT = this.config.getSoketPool().getReadTimeOut();
        this.protocolFactory = this.config.getProtocolFactory();
        this.serializer = this.config.getSerializer();
        System.out.println("this.config.getSerializer()==" + this.config.getSerializer().getClass());
        this.protocolFactory.setSerializer(this.serializer);
        ServerPool servPool = new ServerPool(this.config);
        if(servPool.getAllServer().size() <= 0) {
            StringBuilder sbERR = new StringBuilder("can't connect to memcache server:");
            for(ServerConfig sc : this.config.getServers()) {
                sbERR.append(sc.getIp()).append(":").append(sc.getPort()).append(" ");
            }

            throw new IOException(sbERR.toString());
        } else {
            this.dispatcher = Dispatcher.getDispatcher(Dispatcher.DispatcherType.ConsistentHashDispatcher);
            this.dispatcher.init(servPool.getAllServer(), this.config);
            UDPClient.createInstrance(this.config.getUdpServer().getIp(), this.config.getUdpServer().getPort(), "utf-8");
        }
    }

    /**
     * Builds at most one client per confPath. The unlocked lookup skips the lock once a client
     * exists, and the second lookup under locker keeps two threads from both constructing one. If
     * construction throws, nothing is cached and the next call tries again.
     */
    public static MemcachedClient getInstrance(String confPath) throws ConfigException, IOException {
        MemcachedClient memcachedClient = mapInstances.get(confPath);
        if(memcachedClient == null) {
            synchronized(locker) {
                memcachedClient = mapInstances.get(confPath);
                if(memcachedClient == null) {
                    memcachedClient = new MemcachedClient(confPath);
                    mapInstances.put(confPath, memcachedClient);
                }
            }
        }

        return memcachedClient;
    }

    /**
     * Expiry 0 and the default timeout; any exception is logged at info level and dropped, so the
     * caller can't tell whether the request went out.
     */
    public <T> void set(String key, T value) {
        try {
            this.set(key, value, 0, this.DEFAULT_TIMEOUT);
        } catch (Exception e) {
            logger.info("set(String key, T value) err:" + e);
        }

    }

    public <T> void set(String key, T value, int expir) throws Exception {
        this.set(key, value, expir, this.DEFAULT_TIMEOUT);
    }

    /**
     * Worked key: with prefix "app:" and version "2", key "user" becomes "app:2user". That full
     * key also chooses the server, so a read finds the value only with the same prefix and
     * version. The method returns once asyncInvoke has taken the request, with no status.
     */
    public <T> void set(String key, T value, int expir, int timeout) throws Exception {
        key = this.config.getKeyPrefix() + this.config.getVersion() + key;
        Request req = this.protocolFactory.createSet(key, value, this.FLAGS, expir, true);
        Server serv = this.dispatcher.getServer((byte)1, key);
        serv.asyncInvoke(req);
    }

    /**
     * Waits up to timeout for the reply and returns true only for NO_ERROR; any other status gives
     * false, while exceptions from syncInvoke propagate.
     */
    public <T> boolean syncSet(String key, T value, int expir, int timeout) throws Exception {
        key = this.config.getKeyPrefix() + this.config.getVersion() + key;
        Request req = this.protocolFactory.createSet(key, value, this.FLAGS, expir, false);
        Server serv = this.dispatcher.getServer((byte)1, key);
        Response res = (Response)serv.syncInvoke(req, 1, timeout);
        return res.getStatus() == ResponseStatus.NO_ERROR;
    }

    /**
     * Expiry 0 and the default timeout, with exceptions logged and dropped, as in set(key, value).
     */
    public <T> void add(String key, T value) {
        try {
            this.add(key, value, 0, this.DEFAULT_TIMEOUT);
        } catch (Exception e) {
            logger.info("add(String key, T value) err:" + e);
        }

    }

    public <T> void add(String key, T value, int expir) throws Exception {
        this.add(key, value, expir, this.DEFAULT_TIMEOUT);
    }

    /**
     * Same path as set but through createAdd; only syncAdd reports whether the store succeeded.
     */
    public <T> void add(String key, T value, int expir, int timeout) throws Exception {
        key = this.config.getKeyPrefix() + this.config.getVersion() + key;
        Request req = this.protocolFactory.createAdd(key, value, this.FLAGS, expir, true);
        Server serv = this.dispatcher.getServer((byte)2, key);
        serv.asyncInvoke(req);
    }

    /**
     * Returns true only when the reply status is NO_ERROR, and false for any other status.
     */
    public <T> boolean syncAdd(String key, T value, int expir, int timeout) throws Exception {
        key = this.config.getKeyPrefix() + this.config.getVersion() + key;
        Request req = this.protocolFactory.createAdd(key, value, this.FLAGS, expir, false);
        Server serv = this.dispatcher.getServer((byte)2, key);
        Response res = (Response)serv.syncInvoke(req, 1, timeout);
        return res.getStatus() == ResponseStatus.NO_ERROR;
    }

    /**
     * Expiry 0 and the default timeout, with exceptions logged and dropped, as in set(key, value).
     */
    public <T> void replace(String key, T value) {
        try {
            this.replace(key, value, 0, this.DEFAULT_TIMEOUT);
        } catch (Exception e) {
            logger.info("replace(String key, T value) err:" + e);
        }

    }

    public <T> void replace(String key, T value, int expir) throws Exception {
        this.replace(key, value, expir, this.DEFAULT_TIMEOUT);
    }

    /**
     * Same path as set but through createReplace; the outcome is only reported by syncReplace.
     */
    public <T> void replace(String key, T value, int expir, int timeout) throws Exception {
        key = this.config.getKeyPrefix() + this.config.getVersion() + key;
        Request req = this.protocolFactory.createReplace(key, value, this.FLAGS, expir, true);
        Server serv = this.dispatcher.getServer((byte)3, key);
        serv.asyncInvoke(req);
    }

    /**
     * Returns true only when the reply status is NO_ERROR, and false for any other status.
     */
    public <T> boolean syncReplace(String key, T value, int expir, int timeout) throws Exception {
        key = this.config.getKeyPrefix() + this.config.getVersion() + key;
        Request req = this.protocolFactory.createReplace(key, value, this.FLAGS, expir, false);
        Server serv = this.dispatcher.getServer((byte)3, key);
        Response res = (Response)serv.syncInvoke(req, 1, timeout);
        return res.getStatus() == ResponseStatus.NO_ERROR;
    }

    public <T> void delete(String key) throws Exception {
        this.delete(key, this.DEFAULT_TIMEOUT);
    }

    /**
     * The key is prefixed and routed as in set, and the request goes to asyncInvoke without a
     * status; syncDelete reports one.
     */
    public <T> void delete(String key, int timeout) throws Exception {
        key = this.config.getKeyPrefix() + this.config.getVersion() + key;
        Request req = this.protocolFactory.createDelete(key, true);
        Server serv = this.dispatcher.getServer((byte)4, key);
        serv.asyncInvoke(req);
    }

    /**
     * Returns true only for NO_ERROR, so deleting a key that isn't stored gives false whenever the
     * server answers with another status.
     */
    public <T> boolean syncDelete(String key, int timeout) throws Exception {
        key = this.config.getKeyPrefix() + this.config.getVersion() + key;
        Request req = this.protocolFactory.createDelete(key, false);
        Server serv = this.dispatcher.getServer((byte)4, key);
        Response res = (Response)serv.syncInvoke(req, 1, timeout);
        return res.getStatus() == ResponseStatus.NO_ERROR;
    }

    /**
     * Builds every delete request on the calling thread, then sends each from the executor and
     * waits up to DEFAULT_TIMEOUT for all sends to finish. Send errors are logged per key, and a
     * timeout or interruption is only logged, so the method returns normally in those cases. An
     * empty array returns at once, because the latch starts at zero.
     */
    public <T> void deletes(String[] keys) throws Exception {
        try {
            final CountDownLatch cdl = new CountDownLatch(keys.length);

            for(int i = 0; i < keys.length; ++i) {
                String fullKey = this.config.getKeyPrefix() + this.config.getVersion() + keys[i];
                final Request req = this.protocolFactory.createDelete(fullKey, true);
                final Server serv = this.dispatcher.getServer((byte)4, fullKey);
                this.executor.execute(new Runnable() {
                    public void run() {
                        try {
                            serv.asyncInvoke(req);
                        } catch (Exception ex) {
                            MemcachedClient.logger.error(ex);
                        } finally {
                            // Counting down in finally means a failed send still counts, so the
                            // wait ends as soon as every task has run.
                            cdl.countDown();
                        }

                    }
                });
            }

            // Sends still running when the limit passes keep going in the executor after this
            // method returns.
            if(!cdl.await(this.DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)) {
                throw new TimeoutException("deletes timeout:" + this.DEFAULT_TIMEOUT);
            }
        } catch (InterruptedException ei) {
            logger.info("deletes(String[] keys, final int timeout) err:" + ei);
        } catch (TimeoutException et) {
            logger.info("deletes(String[] keys, final int timeout) err:" + et);
        }

    }

    /**
     * No target class and the default timeout; any exception is logged and null is returned, the
     * same as for a miss.
     */
    public <T> T get(String key) {
        try {
            return this.get(null, key, this.DEFAULT_TIMEOUT);
        } catch (Exception e) {
            logger.info("get(String key, T value) err:" + e);
            return null;
        }
    }

    public <T> T get(String key, int timeout) throws Exception {
        return this.get(null, key, timeout);
    }

    /**
     * Returns null both for a miss and for an error status. Only statuses other than KEY_NOT_FOUND
     * and KEY_EXISTS are logged, so a plain miss stays silent. On NO_ERROR with a body, the body
     * is decoded with the client's serializer and t.
     */
    public <T> T get(Class<T> t, String key, int timeout) throws Exception {
        key = this.config.getKeyPrefix() + this.config.getVersion() + key;
        Request req = this.protocolFactory.createGet(key);
        Server serv = this.dispatcher.getServer((byte)0, key);
        Response res = (Response)serv.syncInvoke(req, 1, timeout);
        if(res.getStatus() == ResponseStatus.NO_ERROR) {
            return res.getBody() == null?null:res.getBody(this.serializer, t);
        } else {
            if(res.getStatus() != ResponseStatus.KEY_NOT_FOUND && res.getStatus() != ResponseStatus.KEY_EXISTS && res.getStatus() != ResponseStatus.NO_ERROR) {
                logger.error("get key:" + key + " from memcache error " + res.getStatus().name());
            }

            return null;
        }
    }

    /**
     * Uses the fixed WAIT_TIMEOUT of 1000 ms, not the configured default.
     */
    public <T> T get(Class<T> t, String key) {
        try {
            return this.get(t, key, WAIT_TIMEOUT);
        } catch (Exception e) {
            logger.info("get(Class<T> t, String key) err:" + e);
            return null;
        }
    }

    /**
     * No class and DEFAULT_TIMEOUT; the overload that takes a class uses WAIT_TIMEOUT instead.
     */
    public <T> Map<String, T> getsMap(String[] keys) {
        return this.getsMap(null, this.DEFAULT_TIMEOUT, keys);
    }

    public <T> Map<String, T> getsMap(int timeout, String[] keys) {
        return this.getsMap(null, timeout, keys);
    }

    public <T> Map<String, T> getsMap(Class<T> t, String[] keys) {
        return this.getsMap(t, WAIT_TIMEOUT, keys);
    }

    /**
     * Runs one full get per key on the executor, so each key is prefixed and routed on its own,
     * and stores the result under the key as the caller passed it. A miss or error status maps the
     * key to null, while a get that throws leaves no entry. Duplicate keys run twice but keep one
     * entry; for example, {"a", "a"} counts the latch down twice and gives a map of size 1. An
     * empty array returns an empty map at once.
     */
    public <T> Map<String, T> getsMap(final Class<T> t, final int timeout, String[] keys) {
        try {
            // filled from several worker threads at once
            final Map map = Collections.synchronizedMap(new HashMap<>());
            final CountDownLatch cdl = new CountDownLatch(keys.length);

            for(int i = 0; i < keys.length; ++i) {
                final String key = keys[i];
                this.executor.execute(new Runnable() {
                    public void run() {
                        try {
                            Object value = MemcachedClient.this.get(t, key, timeout);
                            map.put(key, value);
                        } catch (Exception ex) {
                            MemcachedClient.logger.error(ex);
                        } finally {
                            cdl.countDown();
                        }

                    }
                });
            }

            // The whole batch shares this one limit, and each get may itself use up to timeout, so
            // a single slow key makes the method return null instead of the partial map.
            if(!cdl.await(timeout, TimeUnit.MILLISECONDS)) {
                throw new TimeoutException("getsMap timeout:" + this.DEFAULT_TIMEOUT);
            }

            return map;
        } catch (InterruptedException ei) {
            logger.info("getsMap(final Class<T> t, final int timeout, String[] keys) err:" + ei);
        } catch (TimeoutException et) {
            logger.info("getsMap(final Class<T> t, final int timeout, String[] keys) err:" + et);
        }

        return null;
    }

    public <T> List<T> gets(String[] keys) {
        try {
            return this.gets(null, this.DEFAULT_TIMEOUT, keys);
        } catch (Exception e) {
            logger.info("gets(String[] keys) err:" + e);
            return null;
        }
    }

    public <T> List<T> gets(int timeout, String[] keys) {
        try {
            return this.gets(null, timeout, keys);
        } catch (Exception e) {
            logger.info("gets(int timeout, String[] keys) err:" + e);
            return null;
        }
    }

    public <T> List<T> gets(Class<T> t, String[] keys) {
        try {
            return this.gets(t, WAIT_TIMEOUT, keys);
        } catch (Exception e) {
            logger.info("gets(final Class<T> t, String[] keys) err:" + e);
            return null;
        }
    }

    /**
     * Prefixes all keys, groups them by server and sends one multi-get per server in parallel, so
     * each server gets at most one request. Values are appended as replies arrive, so the list
     * follows neither key order nor server order, and misses add no element; a value can't be
     * matched back to its key. A timeout, an interruption or an exception before the wait returns
     * null, while a failing server task loses only that server's values.
     */
    public <T> List<T> gets(final Class<T> t, final int timeout, String[] keys) {
        String[] keytemp = new String[keys.length];

        try {
            for(int i = 0; i < keys.length; ++i) {
                keytemp[i] = this.config.getKeyPrefix() + this.config.getVersion() + keys[i];
            }

            // keys grouped by the server that holds them
            Map<Server, List<String>> map = this.dispatcher.getServers((byte)0, keytemp);
            // The latch counts servers, not keys: with keys spread over two servers it starts at
            // 2, and with no groups it starts at 0, so the empty list returns at once.
            int size = map.size();
            // filled from several worker threads at once
            final List result = Collections.synchronizedList(new ArrayList<>());
            final CountDownLatch cdl = new CountDownLatch(size);
            Iterator<Map.Entry<Server, List<String>>> it = map.entrySet().iterator();

            while(it.hasNext()) {
                final Map.Entry<Server, List<String>> entry = it.next();
                this.executor.execute(new Runnable() {
                    public void run() {
                        try {
                            Server serv = entry.getKey();
                            List<String> keyList = entry.getValue();
                            Request req = MemcachedClient.this.protocolFactory.createGetMulti(keyList);
                            // Waits up to timeout for this server's replies; each reply is then
                            // handled like a single get, except that values are collected rather
                            // than returned.
                            List lresponse = (List)serv.syncInvokes(req, keyList.size(), timeout);
                            Iterator responseIt = lresponse.iterator();

                            while(responseIt.hasNext()) {
                                Response res = (Response)responseIt.next();
                                if(res.getStatus() == ResponseStatus.NO_ERROR) {
                                    if(res.getBody() != null) {
                                        result.add(res.getBody(MemcachedClient.this.serializer, t));
                                    }
                                } else if(res.getStatus() != ResponseStatus.KEY_NOT_FOUND && res.getStatus() != ResponseStatus.KEY_EXISTS && res.getStatus() != ResponseStatus.NO_ERROR) {
                                    MemcachedClient.logger.error("get key:" + keyList.toString() + " from memcache error " + res.getStatus().name());
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            MemcachedClient.logger.error(ex);
                        } finally {
                            cdl.countDown();
                        }

                    }
                });
            }

            // On timeout, values already gathered from servers that answered are dropped and null
            // is returned.
            if(!cdl.await(timeout, TimeUnit.MILLISECONDS)) {
                logger.info("get timeout:" + timeout);
                return null;
            } else {
                return result;
            }
        } catch (Exception ex) {
            logger.info(ex);
            return null;
        }
    }

    /**
     * Adds 1 with initial value 0, expiry 0 and the default timeout.
     */
    public long incr(String key) throws Exception {
        return this.incr(key, 1L, 0L, 0, this.DEFAULT_TIMEOUT);
    }

    /**
     * Same defaults as incr(key) but with the given amount.
     */
    public long incr(String key, long amount) throws Exception {
        return this.incr(key, amount, 0L, 0, this.DEFAULT_TIMEOUT);
    }

    /**
     * Any status but NO_ERROR, such as NON_NUMERIC_VALUE, throws ProtocolException. Otherwise the
     * body is decoded as a big-endian long.
     */
    public long incr(String key, long amount, long initial, int expir, int timeout) throws Exception {
        key = this.config.getKeyPrefix() + this.config.getVersion() + key;
        Request req = this.protocolFactory.createIncr(key, amount, initial, expir, false);
        Server serv = this.dispatcher.getServer((byte)5, key);
        Response res = (Response)serv.syncInvoke(req, 1, timeout);
        if(res.getStatus() != ResponseStatus.NO_ERROR) {
            throw new ProtocolException("incr key:" + key + " from memcache error " + res.getStatus());
        }
        return ByteConverter.bytesToLongBigEndian(res.getBody());
    }

    /**
     * Subtracts 1 with initial value 0, expiry 0 and the default timeout.
     */
    public long decr(String key) throws Exception {
        return this.decr(key, 1L, 0L, 0, this.DEFAULT_TIMEOUT);
    }

    /**
     * Same defaults as decr(key) but with the given amount.
     */
    public long decr(String key, long amount) throws Exception {
        return this.decr(key, amount, 0L, 0, this.DEFAULT_TIMEOUT);
    }

    /**
     * Any status but NO_ERROR, such as NON_NUMERIC_VALUE, throws ProtocolException. Otherwise the
     * body is decoded as a big-endian long.
     */
    public long decr(String key, long amount, long initial, int expir, int timeout) throws Exception {
        key = this.config.getKeyPrefix() + this.config.getVersion() + key;
        Request req = this.protocolFactory.createDecr(key, amount, initial, expir, false);
        Server serv = this.dispatcher.getServer((byte)6, key);
        Response res = (Response)serv.syncInvoke(req, 1, timeout);
        if(res.getStatus() != ResponseStatus.NO_ERROR) {
            throw new ProtocolException("decr key:" + key + " from memcache error " + res.getStatus());
        }
        return ByteConverter.bytesToLongBigEndian(res.getBody());
    }
}
