/*
 * Builds a client configuration in one of two ways: from an XML file through the static
 * getInstrance(path), or from a MemConfigBean held by an instance through getInstrance(). Both
 * paths create a fresh MemcachedConfig and copy in the key prefix, version, server list and socket
 * pool settings. Both may also replace the default Java serializer with a class loaded by name;
 * only the XML path can change the protocol factory and the UDP server. Any failure while loading,
 * including bad numbers or class names, reaches the caller as a ConfigException.
 */
package com.ixleria.spat.memcached.config;

import com.ixleria.spat.memcached.exception.ConfigException;
import com.ixleria.spat.memcached.protocol.IProtocolFactory;
import com.ixleria.spat.memcached.protocol.binary.BinaryProtocolFactory;
import com.ixleria.spat.memcached.serializer.ISerializer;
import com.ixleria.spat.memcached.serializer.JavaSerializer;

import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MemcachedConfig {

    private final static Log logger = LogFactory.getLog(MemcachedConfig.class);
    /**
     * These two are public and static, so a change made here is shared by every config and every
     * reader in the process.
     */
    public static int MAX_WRITE_QUEUE_LEN = 100000; // 最大队列数量（0-2147483647） 控制可以写的最大请求量
    public static int SEND_RETRY_COUNT = 100000; // 最大重试次数
    /**
     * MemcachedClient key 前缀
     */
    private String keyPrefix;
    /**
     * memcache 协议版本号
     */
    private String version;
    /**
     * 连接池设置
     */
    private SocketPoolConfig soketPool;
    /**
     * 服务器列表
     */
    private ServerConfig[] servers;

    /**
     * 对象序列化类
     */
    private ISerializer serializer = new JavaSerializer();

    /**
     * memcache 协议工厂， 主要是创建发出的命令Request
     */
    private IProtocolFactory protocolFactory = new BinaryProtocolFactory();

    public MemConfigBean getConfigbean() {
        return configbean;
    }

    /**
     * Must be called before getInstrance(), which reads this bean; without it that method returns
     * null.
     */
    public void setConfigbean(MemConfigBean configbean) {
        this.configbean = configbean;
    }

    /**
     * Default UDP target, used unless the XML file has a udpLog element; the bean path never
     * changes it.
     */
    private ServerConfig udpServer = new ServerConfig("127.0.0.1", 10000); // udp服务器地址

    /**
     * Each call parses the file again and returns a new object.
     */
    public static MemcachedConfig getInstrance(String path) throws ConfigException {
        return loadConfig(path);
    }

    private MemConfigBean configbean;

    /**
     * Reads this instance's bean but returns a new MemcachedConfig, leaving this one unchanged.
     */
    public MemcachedConfig getInstrance() throws ConfigException {
        return loadSpringConfig();
    }

    private MemcachedConfig loadSpringConfig() throws ConfigException {
        try {
            MemcachedConfig config = new MemcachedConfig();
            logger.info("load spring bean MemConfigBean config!");
            // The null check sits inside the try, so the info line is logged even when no bean
            // exists, and null is returned rather than an exception thrown.
            if (configbean == null) return null;
           // A null value leaves the field null on the new config.
           if(configbean.getKeyPrefix() != null)
            config.setKeyPrefix(configbean.getKeyPrefix());
           if(configbean.getVersion() != null)
            config.setVersion(configbean.getVersion());
           
            String ipport = configbean.getAddress();
            // A null or empty address leaves servers null rather than setting an empty array.
            if (ipport != null && ipport.length() > 0) {
                String[] servers = ipport.split(",");
                // The check matters because split drops trailing empty strings: "," yields a
                // zero-length array, so no servers are set.
                if (servers.length > 0) {
                    // The array is sized by the comma count, but only entries with exactly one
                    // colon are stored, filled from the front, and it is cut after the last one.
                    // For example, "a:1,b" gives [a:1].
                    ServerConfig[] serverList = new ServerConfig[servers.length];
                    int i = -1;
                    for (String server : servers) {
                        if (server.split(":").length == 2) {
                            i++;
                            // A port that is not a number throws NumberFormatException, which ends
                            // the whole load as a ConfigException.
                            serverList[i] = new ServerConfig(server.split(":")[0].trim(), Integer.parseInt(server.split(":")[1].trim()));
                        }
                    }
                    // If no entry qualifies, i stays -1 and an empty array is set.
                    config.setServers(Arrays.copyOf(serverList, i + 1));
                }
            }
            //连接池配置
            SocketPoolConfig sp = new SocketPoolConfig();
            // Zero or negative bean values keep the defaults, as does a readTimeOut of zero or less
            // below. The connection setters store 1 in any case.
            if(configbean.getInitConn() > 0)
            sp.setInitConn(configbean.getInitConn());
            if(configbean.getMinConn() > 0)
            sp.setMinConn(configbean.getMinConn());
            if(configbean.getMaxConn() > 0)
            sp.setMaxConn(configbean.getMaxConn());
         
            //空闲连接的睁醒的间隔
            sp.setMaintSleep(configbean.getMaintSleep());
            if(configbean.getReadTimeOut() > 0)
            sp.setReadTimeOut(configbean.getReadTimeOut());
            // Boolean.parseBoolean gives false for null or for any text other than "true" (in any
            // case), so a bean without aliveCheck turns off the default of true; nagle below is
            // read the same way. The maintSleep value above is copied as is, even when zero or
            // negative.
            sp.setAliveCheck(Boolean.parseBoolean(configbean.getAliveCheck()));
          
            //Nagle 算法开关
            sp.setNagle(Boolean.parseBoolean(configbean.getNagle()));
            // Connect timeout, failover, package size and buffer sizes are not read from the bean
            // and keep their defaults.
            config.setSoketPool(sp);
            
            // The named class must implement ISerializer and have a public no-argument
            // constructor; otherwise the error surfaces as a ConfigException. The protocol factory
            // keeps its default on this path.
            String serializerClass = configbean.getSerializer();
            if(serializerClass != null && serializerClass.length() > 0)
            config.setSerializer((ISerializer) Class.forName(serializerClass).newInstance());
            return config;
        } catch (Exception e) {
            // Every failure, including reflection and number parsing errors, is rethrown with its
            // cause attached.
            throw new ConfigException("load loadSpringConfig error,place check MemcachedConfig.xml. :", e);
        }
    }

    /**
     * path goes to DocumentBuilder.parse(String), which treats it as a URI rather than a plain
     * file name.
     */
    private static MemcachedConfig loadConfig(String path) throws ConfigException {
        logger.info("memcache config path:" + path);
        MemcachedConfig config = new MemcachedConfig();
        try {
            DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
            domFactory.setNamespaceAware(true);
            // 不解析外部实体
            domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = domFactory.newDocumentBuilder();
            Document doc = builder.parse(path);// 需要解析的文件

            XPathFactory factory = XPathFactory.newInstance();
            XPath xpath = factory.newXPath();

            // 获取到memcache 的节点
            XPathExpression xMemcache = xpath.compile("//memcached");
            // "//memcached" matches anywhere in the document; with NODE the first match in
            // document order is returned, or null if there is none.
            Node nMemcache = (Node) xMemcache.evaluate(doc, XPathConstants.NODE);
            if (nMemcache == null) {
                // Thrown inside the try, so callers receive it wrapped in a ConfigException like
                // the other errors.
                throw new Exception("Bad config file,not find 'memcached' node");
            }

            NamedNodeMap atts = nMemcache.getAttributes();
            Node attKeyPrefix = atts.getNamedItem("keyPrefix");
            // Missing attributes leave keyPrefix and version null.
            if (attKeyPrefix != null) {
                config.setKeyPrefix(attKeyPrefix.getNodeValue());
            }
            Node version = atts.getNamedItem("version");
            if (version != null)
                config.setVersion(version.getNodeValue());

            // 获取到servers的节点
            XPathExpression xServer = xpath.compile("//memcached/servers/add");
            // Only add elements directly under memcached/servers count.
            NodeList nServers = (NodeList) xServer.evaluate(doc, XPathConstants.NODESET);
            int serversLen = nServers.getLength();
            if (serversLen == 0) {
                // This ConfigException is caught by the outer handler and wrapped again.
                throw new ConfigException("have no server node! config file:" + path);
            }

            // An entry lacking address or port is skipped. The others fill the array from the
            // front, and it is cut after the last one.
            ServerConfig[] serverList = new ServerConfig[serversLen];
            int count = 0;
            // Example: with three add nodes where the second lacks a port, the result is an array
            // of two servers.
            for (int i = 0; i < serversLen; i++) {
                Node server = nServers.item(i);
                if (server == null)
                    continue;

                NamedNodeMap attServer = server.getAttributes();
                Node attIP = attServer.getNamedItem("address");
                Node attPort = attServer.getNamedItem("port");
                if (attIP == null || attPort == null)
                    continue;

                // A non-numeric port aborts the whole load instead of skipping the entry.
                serverList[count++] = new ServerConfig(attIP.getNodeValue(),
                        Integer.parseInt(attPort.getNodeValue()));
            }

            // If every entry is skipped, the config gets an empty array and no error is raised.
            config.setServers(Arrays.copyOf(serverList, count));

            // 获取到 socketPool 节点
            XPathExpression xSocketPool = xpath.compile("//socketPool");
            // "//socketPool" matches anywhere in the file, not only under memcached; without it
            // all pool defaults stay.
            Node nSocketPool = (Node) xSocketPool.evaluate(doc, XPathConstants.NODE);
            SocketPoolConfig sp = new SocketPoolConfig();
            if (nSocketPool != null) {
                NamedNodeMap attSocketPool = nSocketPool.getAttributes();
                Node attInitConn = attSocketPool.getNamedItem("initConn");
                Node attMinConn = attSocketPool.getNamedItem("minConn");
                Node attMaxConn = attSocketPool.getNamedItem("maxConn");
                Node attAliveCheck = attSocketPool.getNamedItem("aliveCheck");
                Node attReadTimeOut = attSocketPool.getNamedItem("readTimeOut");
                Node attConnectTimeOut = attSocketPool.getNamedItem("connectTimeOut");
                Node attFailover = attSocketPool.getNamedItem("failover");
                Node attMaintSleep = attSocketPool.getNamedItem("maintSleep");
                Node attNagle = attSocketPool.getNamedItem("nagle");
                Node attMaxPakageSize = attSocketPool.getNamedItem("maxPakageSize");
                Node attRecvBufferSize = attSocketPool.getNamedItem("recvBufferSize");
                Node attSendBufferSize = attSocketPool.getNamedItem("sendBufferSize");

                if (attInitConn != null) {
                    // The three connection setters store 1 whatever value is parsed here, but the
                    // text must still be a valid integer or loading fails.
                    sp.setInitConn(Integer.parseInt(attInitConn.getNodeValue()));
                }

                if (attMinConn != null) {
                    sp.setMinConn(Integer.parseInt(attMinConn.getNodeValue()));
                }

                if (attMaxConn != null) {
                    sp.setMaxConn(Integer.parseInt(attMaxConn.getNodeValue()));
                }

                if (attAliveCheck != null) {
                    // Any text other than "true" (in any case) turns the option off; the same
                    // holds for failover and nagle.
                    sp.setAliveCheck(Boolean.parseBoolean(attAliveCheck.getNodeValue()));
                }

                if (attReadTimeOut != null) {
                    sp.setReadTimeOut(Integer.parseInt(attReadTimeOut.getNodeValue()));
                }
                if (attConnectTimeOut != null) {
                    sp.setConnectTimeOut(Integer.parseInt(attConnectTimeOut.getNodeValue()));
                }
                if (attFailover != null) {
                    sp.setFailover(Boolean.parseBoolean(attFailover.getNodeValue()));
                }
                if (attMaintSleep != null) {
                    sp.setMaintSleep(Integer.parseInt(attMaintSleep.getNodeValue()));
                }
                if (attNagle != null) {
                    sp.setNagle(Boolean.parseBoolean(attNagle.getNodeValue()));
                }
                if (attMaxPakageSize != null) {
                    sp.setMaxPakageSize(Integer.parseInt(attMaxPakageSize.getNodeValue()));
                }
                if (attRecvBufferSize != null) {
                    sp.setRecvBufferSize(Integer.parseInt(attRecvBufferSize.getNodeValue()));
                }
                if (attSendBufferSize != null) {
                    sp.setSendBufferSize(Integer.parseInt(attSendBufferSize.getNodeValue()));
                }

            }
            config.setSoketPool(sp);

            // 设置序列化类
            XPathExpression xSerializer = xpath.compile("//serializer");
            Node nSerializer = (Node) xSerializer.evaluate(doc, XPathConstants.NODE);
            if (nSerializer != null) {
                logger.info("memcache serializer:" + nSerializer.getTextContent());
                // The element text is used untrimmed as the class name, so it must name exactly a
                // class that implements ISerializer and has a public no-argument constructor.
                config.setSerializer((ISerializer) Class.forName(nSerializer.getTextContent()).newInstance());
            }

            // 设置协议工厂类
            XPathExpression xProtocol = xpath.compile("//protocolFactory");
            Node nProtocol = (Node) xProtocol.evaluate(doc, XPathConstants.NODE);
            if (nProtocol != null) {
                logger.info("memcache protocolFactory:" + nProtocol.getTextContent());
                // The same rules apply here: untrimmed text, an IProtocolFactory implementation
                // and a public no-argument constructor.
                config.setProtocolFactory((IProtocolFactory) Class.forName(nProtocol.getTextContent()).newInstance());
            }
            // 设置udp服务器
            XPathExpression xUdpLog = xpath.compile("//udpLog");
            Node nUdpLog = (Node) xUdpLog.evaluate(doc, XPathConstants.NODE);
            if (nUdpLog != null) {
                String ipPort = nUdpLog.getTextContent();
                logger.info("memcache udpLog:" + ipPort);
                // Limit 2 splits at the first colon only: "host:9000" gives host "host" and port
                // 9000. Text with no colon fails at parts[1], and a second colon leaves a port
                // that cannot be parsed; either case aborts the load.
                String[] parts = ipPort.split(":", 2);
                config.setUdpServer(new ServerConfig(parts[0], Integer.parseInt(parts[1])));
            }

        } catch (Exception e) {
            throw new ConfigException("load config error path:" + path, e);
        }
        // Reached only when every step above succeeded.
        return config;
    }

    public String getKeyPrefix() {
        return keyPrefix;
    }

    public void setKeyPrefix(String keyPrefix) {
        this.keyPrefix = keyPrefix;
    }

    public SocketPoolConfig getSoketPool() {
        return soketPool;
    }

    public void setSoketPool(SocketPoolConfig soketPool) {
        this.soketPool = soketPool;
    }

    /**
     * Returns the stored array itself, so changes to its elements show up in this config.
     */
    public ServerConfig[] getServers() {
        return servers;
    }

    public void setServers(ServerConfig[] servers) {
        this.servers = servers;
    }

    public ISerializer getSerializer() {
        return serializer;
    }

    public void setSerializer(ISerializer serializer) {
        this.serializer = serializer;
    }

    public IProtocolFactory getProtocolFactory() {
        return protocolFactory;
    }

    public void setProtocolFactory(IProtocolFactory protocolFactory) {
        this.protocolFactory = protocolFactory;
    }

    public void setUdpServer(ServerConfig udpServer) {
        this.udpServer = udpServer;
    }

    public ServerConfig getUdpServer() {
        return udpServer;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

}
