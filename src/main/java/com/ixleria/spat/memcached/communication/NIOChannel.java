/*
 * Wraps one non-blocking socket to a memcached server and routes its responses to waiting callers
 * by session id. A caller registers a WindowData under its id, sends through the shared NIOHandler
 * write queue or syncSend, then blocks in receive. The decoder, reached through getFrameDecoder,
 * works on this channel's receive and frame buffers, both sized to maxPakageSize, and calls notify
 * to fill the matching window and count it down.
 */
package com.ixleria.spat.memcached.communication;

import com.ixleria.spat.memcached.config.MemcachedConfig;
import com.ixleria.spat.memcached.config.SocketPoolConfig;
import com.ixleria.spat.memcached.exception.CommunicationException;
import com.ixleria.spat.memcached.exception.ConnectTimeoutException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 和memcache服务器之间的一个非阻塞socket链接。
 * asyncSend把数据交给写线程发送，syncSend直接把数据写到socket中，receive等待对应session的返回数据。
 */
class NIOChannel {
	/**
	 * 构造方法,建立和server相对应的一个socket链接
	 * @param addr server的地址
	 * @param config
	 * @throws IOException
	 */
	protected NIOChannel(InetSocketAddress addr, SocketPoolConfig config) throws IOException,ConnectTimeoutException {
		logger.info("MaxPakageSize:"+config.getMaxPakageSize());
		logger.info("SendBufferSize:"+config.getSendBufferSize());
		logger.info("RecvBufferSize:"+config.getRecvBufferSize());
		sockChannel = SocketChannel.open();
		sockChannel.configureBlocking(false);
		sockChannel.socket().setReceiveBufferSize(config.getRecvBufferSize());
		sockChannel.socket().setSendBufferSize(config.getSendBufferSize());
		// The config flag names Nagle's algorithm, so TCP_NODELAY is set to its opposite.
		sockChannel.socket().setTcpNoDelay(!config.isNagle());

		// Non-blocking connect: finishConnect is polled every 50 ms until connectTimeOut has
		// passed.
		// A failed connect closes the socket before the exception goes on.
		try {
			sockChannel.connect(addr);
			long begin=System.currentTimeMillis();
			while(true){
				//判断连接超时
				if(System.currentTimeMillis()-begin > config.getConnectTimeOut()){
					throw new ConnectTimeoutException("connect to "+addr+" timeout:"+config.getConnectTimeOut());
				}
				//判断是否连接成功
				sockChannel.finishConnect();
				if(sockChannel.isConnected()){
					// Config, decoder and buffers are set only once the socket is connected.
					this.config = config;
					frameDecoder = new BinaryFrameDecoder(config.getMaxPakageSize());
					receiveBuffer = ByteBuffer.allocateDirect(config.getMaxPakageSize());
					receiveBuffer.order(ByteOrder.BIG_ENDIAN);
					frameBuffer = ByteBuffer.allocateDirect(config.getMaxPakageSize());
					frameBuffer.order(ByteOrder.BIG_ENDIAN);
		
					this.isOpen = true;
		
					nioHandler = NIOHandler.getInstance();
					// Registered last, once the buffers and decoder exist, because reading on this
					// channel uses both.
					nioHandler.regChannel(this);
		
					logger.info("memcache client create a new connection:"+toString());
					break;
				}else{
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						// The interrupt is kept for the caller and the connect is given up.
						Thread.currentThread().interrupt();
						throw new InterruptedIOException("connect to "+addr+" interrupted");
					}			
				}
			}
		} catch (Exception ex) {
			sockChannel.close();
			throw ex;
		}
	}

	public void setIsOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}

	public boolean isOpen() {
		// Open only when neither close nor setIsOpen(false) has cleared the flag and the socket
		// itself is still open.
		if(isOpen&&sockChannel.isOpen())
			return true;
		else
			return false;
	}

	protected boolean isIdle() {
		// Idle means no caller has a window registered.
		if(this.waitWindows.size()<=0){
			return true;
		}else{
			return false;
		}
	}

	public void asyncSend(WindowData cd){
		// Returns at once; the data goes to the NIOHandler queue and may be dropped there if the
		// queue is full.
		this.nioHandler.offerWriteData(cd);
	}

	/**
	 * 数据写到输出流中
	 * @param data 准备写的数据
	 * @return 写入的数据长度
	 * @throws CommunicationException
	 * @throws IOException
	 */
	public int syncSend(byte[] data) throws CommunicationException, IOException {
		if (this.config.getMaxPakageSize() < data.length)
			throw new CommunicationException("数据包(size:" + data.length + ")超过最大限制, 请修改或增加配置文件中的maxPakageSize");
		int count=0;
		ByteBuffer buf = ByteBuffer.wrap(data);
		// Writes are serialized per channel so two callers' bytes never interleave on the socket.
		// A non-blocking write may send only part of the buffer, so it is retried: with
		// SEND_RETRY_COUNT 3 at most 5 writes are tried, and the error then reports retryCount 5.
		synchronized (locker) {
			int retryCount=0;
			do{
				if (!buf.hasRemaining())
					return count;
				count+=sockChannel.write(buf);
			}while(retryCount++ <= MemcachedConfig.SEND_RETRY_COUNT);
			// The last permitted write may have sent the rest.
			if (!buf.hasRemaining())
				return count;
			throw new CommunicationException("retry write count("+retryCount+") above SEND_RETRY_COUNT");
		}
	}

	/**
	 * 调用此方法的时候,说明一个请求已经成功的向server发送了请求,这里就是等待接收服务器端的返回值.最终此方法会返回一个byte[][]
	 * @param sessionId 调用者的session
	 * @param timeout 等待返回值的超时时间(毫秒)
	 * @return
	 * @throws TimeoutException
	 * @throws CommunicationException
	 * @throws InterruptedException
	 */
	public byte[][] receive(int sessionId,int timeout) throws TimeoutException, CommunicationException, InterruptedException {
		// The window must have been registered with registerRec before the request was sent.
		WindowData cd = waitWindows.get(sessionId);
		if(cd==null){
			throw new CommunicationException("sessionID:"+sessionId+" need invoke 'registerRec' method before invoke 'receive' method!");
		}
		// await returning false means the wait of timeout milliseconds ran out.
		if(!cd.await(timeout)){
			throw new TimeoutException("receive data from memcache server timeout:"+config.getReadTimeOut()+"ms sessionID:"+sessionId);
		}
		return cd.getData();
	}

	/**
	 * 注册窗口
	 * @param sessionID session id
	 * @param cd 接收返回数据的窗口
	 */
	public void registerRec(int sessionID,WindowData cd){
		waitWindows.put(sessionID, cd);
	}
	
	/**
	 * 反注册调用者的session,此方法一般会在一次请求执行完后去调用
	 * @param sessionID 调用者的session
	 */
	public void unregisterRec(int sessionID){
		waitWindows.remove(sessionID);
	}

	/**
	 * 关闭和server的socket链接
	 * @throws IOException
	 */
	public void close() throws IOException {
		// The flag is cleared first, so isOpen() returns false without touching the socket that is
		// nulled below.
		this.isOpen = false;
		if (sockChannel != null) {
			logger.info("close a socket: local addr:"+sockChannel.socket().getLocalAddress()+" remote addr:"+sockChannel.socket().getRemoteSocketAddress());
			sockChannel.close();
			sockChannel=null;
		}
	}

	public ByteBuffer getReceiverBuffer(){
		return receiveBuffer;
	}
	
	public void notify(int sid,byte[] response){
		// A response whose session has no window, such as one arriving after a timed-out caller
		// unregistered, is dropped.
		WindowData cd = waitWindows.get(sid);
		if(cd!=null){
			// Data is appended before the count is lowered, so a waiter released by countDown
			// already finds it.
			cd.appendData(sid, response);
			cd.countDown();
		}
	}
	
	public IFrameDecoder getFrameDecoder() {
		return frameDecoder;
	}
	
	public SocketChannel getSockChannel(){
		return this.sockChannel;
	}
	
	public ByteBuffer getFrameBuffer(){
		return this.frameBuffer;
	}
	
	public String toString() {
		try {
			// Returns an empty string after close, when the socket is null.
			return (sockChannel == null ? "" : sockChannel.socket().toString());
		} catch (Throwable ex) {
			return "socket[error:" + ex.getMessage() + "]";
		}
	}

	private static final Log logger = LogFactory.getLog(NIOChannel.class);
	/**
	 * Concurrent map because callers register and remove windows while notify looks them up during
	 * decoding.
	 */
	private Map<Integer,WindowData> waitWindows = new ConcurrentHashMap<Integer,WindowData>(1024);
	private ByteBuffer receiveBuffer;
	private ByteBuffer frameBuffer;
	private SocketChannel sockChannel;
	private SocketPoolConfig config;
	private IFrameDecoder frameDecoder;
	private boolean isOpen = false;
	private NIOHandler nioHandler;
	/**
	 * Guards syncSend only.
	 */
	private final Object locker = new Object();
}
