/*
 * Holds the state of one asynchronous request while its responses arrive: a latch counted down
 * once per expected reply, and one slot per reply for the response bytes. A waiter calls await for
 * up to the given milliseconds, while the receiving side calls appendData and countDown for each
 * response, so getData is complete once getCount reaches zero.
 */
package com.ixleria.spat.memcached.communication;

import com.ixleria.spat.memcached.CallbackHandler;
import com.ixleria.spat.memcached.protocol.Request;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 
 * 对于异步发送，发送request,接收reponse时需要存储的数据
 * 
 *
 */
class WindowData{
	/**
	 * Defaults to session 0 and one expected response, with no callback.
	 */
	public WindowData(Request request,NIOChannel channel) {
		this(0,1,request, channel,null);
	}
	public WindowData(int sessionID, int waitCount, Request request,
			NIOChannel channel) {
		this(sessionID, waitCount, request, channel,null);
	}
	
	public WindowData(int sessionID, int waitCount, Request request,
			NIOChannel channel, CallbackHandler<?> callback) {
		super();
		this.sessionID = sessionID;
		this.waitCount = waitCount;
		this.request = request;
		this.channel = channel;
		this.callback = callback;
		// The latch count and the number of data slots both equal waitCount, so each reply fills
		// one slot and releases one count.
		this.latch = new CountDownLatch(waitCount);
		this.data = new byte[waitCount][];
	}

	private CountDownLatch latch;
	
	private byte[][] data;
	private int idx=0;
	private int sessionID;
	private int waitCount;
	private Request request;
	private NIOChannel channel;
	private CallbackHandler<?> callback;
	
	public void countDown(){
		this.latch.countDown();
	}
	public long getCount(){
		return this.latch.getCount();
	}
	/**
	 * Returns false if the time runs out before the count reaches zero.
	 */
	public boolean await(long time) throws InterruptedException {
		return latch.await(time,TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Fills slots in arrival order and ignores sid; a call after all waitCount slots are filled
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public void appendData(int sid,byte[] buf){
		this.data[idx++]=buf;
	}

	public byte[][] getData() {
		return data;
	}
	
	public void setData(byte[][] data) {
		this.data=data;
	}
	public int getWaitCount() {
		return waitCount;
	}
	public CallbackHandler<?> getCallback() {
		return callback;
	}
	public Request getRequest() {
		return request;
	}
	public NIOChannel getChannel() {
		return channel;
	}
	public int getSessionID() {
		return sessionID;
	}
	
	
}
