/*
 * Contract for turning bytes read from a channel's socket into responses, which the decoder passes
 * to that NIOChannel by session id.
 */
package com.ixleria.spat.memcached.communication;

import com.ixleria.spat.memcached.exception.CommunicationException;
import com.ixleria.spat.memcached.exception.ProtocolException;

import java.io.IOException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SocketChannel;

interface IFrameDecoder {
	/**
	 * 解码方法,把socket中的内容解析成SocketPool期望的返回数据
	 */
	void decode(SocketChannel sockChannel,NIOChannel nioChannel)throws CommunicationException,IOException,NotYetConnectedException,ProtocolException;
}
