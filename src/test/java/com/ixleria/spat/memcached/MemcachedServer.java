package com.ixleria.spat.memcached;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A real memcached process on a free loopback port, for the tests.
 */
public class MemcachedServer {
    public final int port;
    private Process process;

    public MemcachedServer() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        this.port = socket.getLocalPort();
        socket.close();
        start();
    }

    public void start() throws Exception {
        // -u is needed when the tests run as root, and ignored otherwise.
        process = new ProcessBuilder("memcached", "-u", "root", "-l", "127.0.0.1", "-p", String.valueOf(port), "-U", "0")
                .inheritIO().start();
        for (int i = 0; i < 100; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                return;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        throw new IOException("memcached did not start on port " + port);
    }

    public void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }

    public String address() {
        return "127.0.0.1:" + port;
    }
}
