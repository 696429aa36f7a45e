/*
 * Holds the ip and port of one server, fixed at construction since neither field has a setter.
 */
package com.ixleria.spat.memcached.config;

/**
 * Address of one memcached server.
 */
public class ServerConfig {
    private String ip;
    private int port;

    public ServerConfig(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }
}
