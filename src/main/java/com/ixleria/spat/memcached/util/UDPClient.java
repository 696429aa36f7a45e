package com.ixleria.spat.memcached.util;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * A UDP socket connected to one log server, text to it encoded with the given charset. There is
 * one instance per ip:port.
 */
public class UDPClient {
	private static final Map<String, UDPClient> instances = new HashMap<String, UDPClient>();
	private final DatagramSocket socket;
	private final Charset charset;

	private UDPClient(String ip, int port, String charset) throws SocketException {
		this.charset = Charset.forName(charset);
		this.socket = new DatagramSocket();
		// A UDP connect only fixes the peer; nothing is sent.
		this.socket.connect(new InetSocketAddress(ip, port));
	}

	public static synchronized UDPClient createInstrance(String ip, int port, String charset) throws SocketException {
		String key = ip + ":" + port;
		UDPClient client = instances.get(key);
		if (client == null) {
			client = new UDPClient(ip, port, charset);
			instances.put(key, client);
		}
		return client;
	}
}
