/*
 * Carries client settings as plain fields with a getter and setter each, so a bean container or a
 * test can fill them one property at a time before MemcachedConfig reads them. No setter checks
 * its value, and a field left unset stays null or 0. ClientStartTest's timeout test sets only
 * address and readTimeOut and still expects a client that answers get with null.
 */
package com.ixleria.spat.memcached.config;

/**
 * Flat configuration values, filled through the setters (for example by a bean container) and
 * turned into a MemcachedConfig by MemcachedConfig.getInstrance().
 */
public class MemConfigBean {
    /**
     * Comma-separated host:port pairs.
     */
    private String address;
    private int initConn;
    private int minConn;
    private int maxConn;
    /**
     * "true" or "false".
     */
    private String aliveCheck;
    /**
     * In ClientStartTest a value of 1500 keeps a get on a silent server waiting at least 1400 ms
     * before it returns null, so the unit is milliseconds.
     */
    private int readTimeOut;
    private int maintSleep;
    /**
     * "true" or "false".
     */
    private String nagle;
    /**
     * Class name of an ISerializer.
     */
    private String serializer;
    /**
     * Tests give clients that must read each other's keys the same keyPrefix and version, as
     * MemcachedClientTest does with "test" and "1".
     */
    private String keyPrefix;
    private String version;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getInitConn() {
        return initConn;
    }

    public void setInitConn(int initConn) {
        this.initConn = initConn;
    }

    public int getMinConn() {
        return minConn;
    }

    public void setMinConn(int minConn) {
        this.minConn = minConn;
    }

    public int getMaxConn() {
        return maxConn;
    }

    public void setMaxConn(int maxConn) {
        this.maxConn = maxConn;
    }

    public String getAliveCheck() {
        return aliveCheck;
    }

    public void setAliveCheck(String aliveCheck) {
        this.aliveCheck = aliveCheck;
    }

    public int getReadTimeOut() {
        return readTimeOut;
    }

    public void setReadTimeOut(int readTimeOut) {
        this.readTimeOut = readTimeOut;
    }

    public int getMaintSleep() {
        return maintSleep;
    }

    public void setMaintSleep(int maintSleep) {
        this.maintSleep = maintSleep;
    }

    public String getNagle() {
        return nagle;
    }

    public void setNagle(String nagle) {
        this.nagle = nagle;
    }

    public String getSerializer() {
        return serializer;
    }

    public void setSerializer(String serializer) {
        this.serializer = serializer;
    }

    public String getKeyPrefix() {
        return keyPrefix;
    }

    public void setKeyPrefix(String keyPrefix) {
        this.keyPrefix = keyPrefix;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
