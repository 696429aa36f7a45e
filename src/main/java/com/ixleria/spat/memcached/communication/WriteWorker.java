/*
 * Runs an endless sender loop that takes queued WindowData from NIOHandler.writeQueue, waiting up
 * to one second each time, and writes each request's bytes synchronously to that entry's channel.
 */
package com.ixleria.spat.memcached.communication;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class WriteWorker implements Runnable {
	private static final Log logger=LogFactory.getLog(WriteWorker.class);	

	@Override
	public void run() {
		while(true)
		{
			NIOChannel nioChannel=null;
			try{
				//从writequeue中取出requst，在把它发送出去。
				WindowData wd= NIOHandler.writeQueue.poll(1000L,TimeUnit.MILLISECONDS);
				if(wd != null){
					nioChannel =wd.getChannel();
					nioChannel.syncSend(wd.getRequest().toBytes());
				}
			}
			catch(IOException ex){
				// Only syncSend throws IOException here, so nioChannel is already set; the channel
				// is marked closed before the error is logged.
				nioChannel.setIsOpen(false);
				logger.error("write to channel error",ex);
			}catch(Exception ex){
				// Any other exception, including InterruptedException from poll, is only logged,
				// and the loop goes on.
				logger.error("write to channel error",ex);
			}
		}
	}

 

}
