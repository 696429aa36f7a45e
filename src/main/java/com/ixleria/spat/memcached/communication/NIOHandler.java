/*
 * Process-wide singleton that starts one daemon reader thread and one daemon writer thread on
 * first use. Channels are handed to reader workers in turn, and every send request from any
 * channel goes into the one static writeQueue.
 */
package com.ixleria.spat.memcached.communication;

import com.ixleria.spat.memcached.config.MemcachedConfig;
import com.ixleria.spat.memcached.util.LinkedTransferQueue;
import com.ixleria.spat.memcached.util.TransferQueue;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class NIOHandler {	
	static final TransferQueue<WindowData> writeQueue = new LinkedTransferQueue<WindowData>();
	private static final Log logger = LogFactory.getLog(NIOHandler.class);
	private static final int READ_WORKER_COUNT=1;
	private static final int WRITE_WORKER_COUNT=1;
	private static final ReadWorker[] readWorkers = new ReadWorker[READ_WORKER_COUNT];
	private static final WriteWorker[] writeWorkers = new WriteWorker[WRITE_WORKER_COUNT];
	private static final Object locker = new Object();
	private static NIOHandler nioHandler = null;
	/**
	 * Next reader slot; reset past 1000 and taken modulo READ_WORKER_COUNT, so with one reader
	 * every channel goes to worker 0.
	 */
	private int idx = 0; 
	
	private NIOHandler() throws IOException{
		for(int i=0;i<READ_WORKER_COUNT;i++){
			ReadWorker worker = new ReadWorker();
			readWorkers[i] = worker;
			Thread thread = new Thread(worker);
			thread.setName("memcache reader["+i+"]");
			// Daemon threads do not keep the JVM running after the application's own threads end.
			thread.setDaemon(true);
			thread.start();
		}
		
		for(int i=0;i<WRITE_WORKER_COUNT;i++){
			WriteWorker worker = new WriteWorker();
			writeWorkers[i] = worker;
			Thread thread = new Thread(worker);
			thread.setName("memcache writer["+i+"]");
			thread.setDaemon(true);
			thread.start();
		}
	}
	
	public static NIOHandler getInstance()throws ClosedChannelException, IOException{
		// Checked again under locker so two first callers cannot both start worker threads.
		if(nioHandler == null){
			synchronized(locker){
				if(nioHandler == null){
					nioHandler=new NIOHandler();
				}
			}
		}
		
		return nioHandler;
	}
	
	public void regChannel(NIOChannel nioChannel)throws ClosedChannelException, IOException{
		synchronized(locker){
			if(idx>1000){
				idx=0;//避免越破越大
			}			
			ReadWorker worker = readWorkers[idx%READ_WORKER_COUNT];
			worker.register(nioChannel);
			idx++;
		}
	}
	
	public void offerWriteData(WindowData cd){
		// Above MAX_WRITE_QUEUE_LEN the data is only logged and dropped; the sender is not told,
		// so a synchronous caller waiting on it ends by timeout.
		if(writeQueue.size() > MemcachedConfig.MAX_WRITE_QUEUE_LEN){
			logger.info("writeQueue overflow len:"+MemcachedConfig.MAX_WRITE_QUEUE_LEN);
			return;
		}
		
		if(!writeQueue.offer(cd)){
			logger.info("the element add to writeQueue error");
		}
	}
}
