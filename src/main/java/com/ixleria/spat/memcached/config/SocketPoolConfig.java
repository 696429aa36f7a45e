/*
 * Holds socket pool settings with built-in defaults; MemcachedConfig fills them in from XML or
 * from a bean through the setters. The three connection setters ignore their argument and always
 * store 1, so maxConn stays at 3 only until setMaxConn is first called.
 */
package com.ixleria.spat.memcached.config;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Socket池配置
 * 
 *
 */
public class SocketPoolConfig {

	private static final Log logger=LogFactory.getLog(SocketPoolConfig.class);
	/**
	 * 初始化连接数
	 */
	private int initConn=1;
	
	/**
	 * 最小连接数
	 */
	private int minConn=1;
	
	/**
	 * 最大连接数
	 */
	private int maxConn=3;
	
	/**
	 * 进行socket连接的时候是否进行alive检测
	 */
	private boolean aliveCheck=true;
	
	/**
	 * 读取数据的超时时间
	 */
	private int readTimeOut=1000;
	
	/**
	 * 连接的超时时间
	 */
	private int connectTimeOut=2000;
	
	/**
	 * 当获取socket连接异常的时候是否进行重试
	 */
	private boolean failover=true;
	
	/**
	 * 维护休眠时间
	 */
	private int maintSleep=3000;
	
	
	/**
	 * socket 的参数 关系到发送的数据只有达到一定的量，才会发送出去
	 */
	private boolean nagle=false;
	
	/**
	 * 向memcache发送一次操作的命令的最大长度
	 */
	private int maxPakageSize=2*1024*1024;
	
	/**
	 * 接收数据缓冲区大小
	 */
	private int recvBufferSize=8*1024*1024;
	
	/**
	 * 发送数据缓冲区大小
	 */
	private int sendBufferSize=8*1024*1024;
	
	
	
	public int getInitConn() {
		return initConn;
	}

	/**
	 * The argument only decides whether to log: values above 1 are logged, while zero and negative
	 * values are replaced by 1 without a message.
	 */
	public void setInitConn(int initConn) {
		if(initConn>1) logger.info("initConn: 配置大于1  程序将会忽略该配置初始化为1");
		this.initConn = 1;
	}

	public int getMinConn() {
		return minConn;
	}

	public void setMinConn(int minConn) {
		if(minConn>1) logger.info("minConn: 配置大于1  程序将会忽略该配置初始化为1");
		this.minConn = 1;
	}

	public int getMaxConn() {
		return maxConn;
	}

	public void setMaxConn(int maxConn) {
		// The same rule as the other two connection setters applies: every call leaves maxConn at
		// 1.
		if(maxConn>1) logger.info("maxConn: 一个server固定就一个链接,程序将会忽略maxConn的设置");
		this.maxConn = 1;
	}

	public boolean isAliveCheck() {
		return aliveCheck;
	}

	public void setAliveCheck(boolean aliveCheck) {
		this.aliveCheck = aliveCheck;
	}

	public int getReadTimeOut() {
		return readTimeOut;
	}

	/**
	 * Stored as given with no range check, so zero or negative values pass through; the setters
	 * below behave the same way.
	 */
	public void setReadTimeOut(int readTimeOut) {
		this.readTimeOut = readTimeOut;
	}

	public int getConnectTimeOut() {
		return connectTimeOut;
	}

	public void setConnectTimeOut(int connectTimeOut) {
		this.connectTimeOut = connectTimeOut;
	}

	public boolean isFailover() {
		return failover;
	}

	public void setFailover(boolean failover) {
		this.failover = failover;
	}

	public int getMaintSleep() {
		return maintSleep;
	}

	public void setMaintSleep(int maintSleep) {
		this.maintSleep = maintSleep;
	}

	public boolean isNagle() {
		return nagle;
	}

	public void setNagle(boolean nagle) {
		this.nagle = nagle;
	}
	
	public int getMaxPakageSize() {
		return maxPakageSize;
	}

	/**
	 * The default is 2*1024*1024 = 2097152, and nothing checks it against the buffer sizes.
	 */
	public void setMaxPakageSize(int maxPakageSize) {
		this.maxPakageSize = maxPakageSize;
	}
	
	public int getRecvBufferSize() {
		return recvBufferSize;
	}

	/**
	 * The default for both buffers is 8*1024*1024 = 8388608.
	 */
	public void setRecvBufferSize(int recvBufferSize) {
		this.recvBufferSize = recvBufferSize;
	}

	public int getSendBufferSize() {
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
	}
}
