/*
 * Represents one memcached server: a ChannelPool to its address, a counter that numbers requests,
 * and a ServerState. The sync calls tag the request with a new session id, pick a channel,
 * register a window for that id, queue the request and block in receive until the replies arrive
 * or time out. A closed channel or an unreadable reply destroys the channel and passes this server
 * to ServerChecker.check.
 */
package com.ixleria.spat.memcached.communication;

import com.ixleria.spat.memcached.config.ServerConfig;
import com.ixleria.spat.memcached.config.SocketPoolConfig;
import com.ixleria.spat.memcached.exception.CommunicationException;
import com.ixleria.spat.memcached.exception.ProtocolException;
import com.ixleria.spat.memcached.protocol.IProtocolFactory;
import com.ixleria.spat.memcached.protocol.Request;
import com.ixleria.spat.memcached.protocol.Response;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Server {
	public Server(ServerConfig servConfig, SocketPoolConfig sockPoolConfig, IProtocolFactory protocolFactory) throws IOException {
		this.servConfig = servConfig;
		this.sockPoolConfig = sockPoolConfig;
		this.protocolFactory = protocolFactory;
		InetSocketAddress addr = new InetSocketAddress(servConfig.getIp(),servConfig.getPort());
		// Throws if initConn connections were asked for and none opened.
		this.channelPool = new ChannelPool(addr, sockPoolConfig);
	}

	public void asyncInvoke(Request request) throws IOException, ProtocolException {
		NIOChannel channel = null;
		try {
			channel = this.channelPool.getChannel();
			if (!channel.isOpen())
				throw new IOException("channel is close:" + channel.toString());
			// No window is registered, so this call never waits for or receives a reply.
			WindowData cd = new WindowData(request, channel);
			channel.asyncSend(cd);
		} catch (IOException ex) {
			// If getChannel itself failed, channel is still null and destroy does nothing.
			this.channelPool.destroy(channel);//销毁已经失效的连接
			ServerChecker.check(this);
			logger.info("send io exception", ex);
			throw ex;
		}
	}

	/**
	 * 同步调用,返回值总是包装成协议对象的java.util.List。
	 * waitCount>0时List包含waitCount个返回值,否则只包含一个返回值。
	 */
	public Object syncInvokes(Request request,int waitCount,int timeout) throws Exception, IOException, CommunicationException, InterruptedException, ProtocolException, TimeoutException {
		NIOChannel channel = null;
		// Ids come from a per-server counter and key the reply in the channel's window map; after
		// Integer.MAX_VALUE calls incrementAndGet wraps to negative ids.
		int sid = sessionID.incrementAndGet();
		request.setSessionID(sid);
		channel = this.channelPool.getChannel();
		// A closed channel is removed from the pool so later getChannel calls skip it, and this
		// caller gets an IOException rather than a retry.
		if (!channel.isOpen()) {
			this.channelPool.destroy(channel);//销毁已经失效的连接
			ServerChecker.check(this);
			throw new IOException("channel is close:" + channel.toString());
		}
		WindowData cd = new WindowData(sid,waitCount, request, channel);
		// Registered before sending so a fast reply finds its window rather than being dropped by
		// notify, and unregistered however the call ends, a timeout included.
		channel.registerRec(sid,cd);
		try {
			channel.asyncSend(cd);
			byte[][] data = channel.receive(sid, timeout);
			// waitCount > 0 returns waitCount parsed responses. Otherwise a one-element list is
			// returned. A parse failure destroys the channel.
			try {
				if (waitCount > 0) {
					List<Response> list = new ArrayList<Response>();
					// Reads data[0] to data[waitCount-1], so the window must hold at least
					// waitCount replies once receive returns.
					for (int i = 0; i < waitCount; i++) {
						list.add(protocolFactory.fromByte(data[i]));
					}
					return list;
				} else {
					List<Response> list = new ArrayList<Response>();
					list.add(protocolFactory.fromByte(data[0]));
					return list;
				}
			} catch (Exception ex) {
				this.channelPool.destroy(channel);//销毁已经失效的连接
				ServerChecker.check(this);
				logger.error("send io exception", ex);
				throw ex;
			}
		} finally {
			// Runs on success, timeout and parse failure alike, so no window is left behind in the
			// channel's map.
			channel.unregisterRec(sid);
		}
	}

	/**
	 * 同步调用,waitCount>1时返回协议对象的java.util.List,否则返回单个协议对象。
	 * 解析返回值失败时会销毁当前的连接并抛出异常,下次调用会从ChannelPool的getChannel方法得到其他的NIOChannel。
	 */
	public Object syncInvoke(Request request,int waitCount,int timeout) throws Exception, IOException, CommunicationException, InterruptedException, ProtocolException, TimeoutException {
		NIOChannel channel = null;
		int sid = sessionID.incrementAndGet();
		request.setSessionID(sid);
		channel = this.channelPool.getChannel();
		if (!channel.isOpen()) {
			this.channelPool.destroy(channel);//销毁已经失效的连接
			ServerChecker.check(this);
			throw new IOException("channel is close:" + channel.toString());
		}
		WindowData cd = new WindowData(sid,waitCount, request, channel);
		// Registered before sending, as in syncInvokes.
		channel.registerRec(sid,cd);
		try {
			channel.asyncSend(cd);
			byte[][] data = channel.receive(sid, timeout);
			try {
				// Unlike syncInvokes, waitCount 1 returns the Response itself, not a one-element
				// list; only more than one expected reply gives a list.
				if (waitCount > 1) {
					List<Response> list = new ArrayList<Response>();
					for (int i = 0; i < waitCount; i++) {
						//回写是从0开始
						list.add(protocolFactory.fromByte(data[i]));
					}
					return list;
				} else {
					// With waitCount 0 or 1 only the first reply is parsed.
					return protocolFactory.fromByte(data[0]);
				}
			} catch (Exception ex) {
				this.channelPool.destroy(channel);//销毁已经失效的连接
				ServerChecker.check(this);
				logger.error("send io exception", ex);
				throw ex;
			}
		} finally {
			channel.unregisterRec(sid);
		}
	}

	public ServerConfig getServerConfig() {
		return servConfig;
	}

	public ChannelPool getChannelPool() {
		return channelPool;
	}

	public SocketPoolConfig getSockPoolConfig() {
		return sockPoolConfig;
	}

	public ServerState getState() {
		return state;
	}

	public void setState(ServerState state) {
		this.state = state;
	}
	
	public String toString(){
		return servConfig.getIp()+":"+servConfig.getPort();
	}
	
	private static final Log logger = LogFactory.getLog(Server.class);
	private AtomicInteger sessionID = new AtomicInteger();
	/**
	 * New servers start Normal; the state is read and changed from outside through getState and
	 * setState.
	 */
	private ServerState state = ServerState.Normal;
	private ChannelPool channelPool;
	private ServerConfig servConfig;
	private SocketPoolConfig sockPoolConfig;
	private IProtocolFactory protocolFactory;
}
