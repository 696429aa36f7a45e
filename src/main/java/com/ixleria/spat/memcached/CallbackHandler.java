/*
 * Abstract handler: subclasses implement messageReceive to take a message of type T, while
 * exceptionCaught by default logs the exception at error level unless it is overridden.
 */
package com.ixleria.spat.memcached;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class CallbackHandler<T> {
    private static final Log logger = LogFactory.getLog(CallbackHandler.class);

    public CallbackHandler() {
    }

    public abstract void messageReceive(T message);

    public void exceptionCaught(Exception e) {
        logger.error("callback error ", e);
    }
}
