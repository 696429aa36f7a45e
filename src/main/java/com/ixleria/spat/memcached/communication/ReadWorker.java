package com.ixleria.spat.memcached.communication;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads every registered channel through one selector and hands what arrives to the channel's
 * frame decoder.
 */
class ReadWorker implements Runnable {
	private static final Log logger = LogFactory.getLog(ReadWorker.class);
	private final Selector selector;
	/**
	 * Channels waiting to be registered. Selector.register blocks while select() runs, so other
	 * threads queue them here and wake the selector; the reader registers them itself.
	 */
	private final Queue<NIOChannel> pending = new ConcurrentLinkedQueue<NIOChannel>();

	public ReadWorker() throws IOException {
		selector = Selector.open();
	}

	public void register(NIOChannel nioChannel) {
		pending.offer(nioChannel);
		selector.wakeup();
	}

	@Override
	public void run() {
		// Runs forever. Every exception is caught and logged, so one failed read does not end the
		// thread.
		while (true) {
			try {
				selector.select();
				NIOChannel nioChannel;
				while ((nioChannel = pending.poll()) != null) {
					// A channel closed before it got here is dropped; the others still register.
					try {
						nioChannel.getSockChannel().register(selector, SelectionKey.OP_READ, nioChannel);
					} catch (Exception ex) {
						logger.error("register channel error:" + nioChannel, ex);
					}
				}
				Iterator<SelectionKey> it = selector.selectedKeys().iterator();
				while (it.hasNext()) {
					SelectionKey key = it.next();
					it.remove();
					if (key.isValid() && key.isReadable()) {
						read(key);
					}
				}
			} catch (Exception ex) {
				logger.error("read worker error", ex);
			}
		}
	}

	private void read(SelectionKey key) {
		NIOChannel nioChannel = (NIOChannel) key.attachment();
		try {
			nioChannel.getFrameDecoder().decode(nioChannel.getSockChannel(), nioChannel);
		} catch (IOException ex) {
			// The channel is marked not open, so the next call on it destroys it and starts a
			// ServerChecker; its key is cancelled so the selector does not keep reporting it.
			nioChannel.setIsOpen(false);
			key.cancel();
			logger.error("read from channel error", ex);
		} catch (Exception ex) {
			logger.error("read from channel error", ex);
		}
	}
}
