/*
 * Turns the raw responses collected in a WindowData into deserialized values and hands them to a
 * CallbackHandler, reporting any failure through its exceptionCaught instead of throwing.
 */
package com.ixleria.spat.memcached.communication;

import com.ixleria.spat.memcached.CallbackHandler;
import com.ixleria.spat.memcached.protocol.IProtocolFactory;
import com.ixleria.spat.memcached.protocol.Response;
import com.ixleria.spat.memcached.protocol.ResponseStatus;
import com.ixleria.spat.memcached.serializer.ISerializer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class Callback {
    public Callback(IProtocolFactory protocolFactory, ISerializer serializer) {
        this.protocolFactory = protocolFactory;
        this.serializer = serializer;
    }

    public <T> void notify(WindowData cd, CallbackHandler<T> callback) {
        try {
            List<Response> resList = new ArrayList<Response>();
            // Parses the first getWaitCount entries of the window's data array, one per expected
            // response.
            for (int i = 0; i < cd.getWaitCount(); i++) {
                resList.add(protocolFactory.fromByte(cd.getData()[i]));
            }

            List objList = new ArrayList();
            // Only successful responses with a body yield a value; other statuses add nothing, and
            // all but the three named ones are logged.
            for (Response res : resList) {
                if (res.getStatus() == ResponseStatus.NO_ERROR) {
                    if (res.getBody() != null)// 没有body数据的响应不加入结果
                        objList.add(res.getBody(serializer, null));
                } else if (res.getStatus() == ResponseStatus.KEY_NOT_FOUND || res.getStatus() == ResponseStatus.KEY_EXISTS || res.getStatus() == ResponseStatus.NO_ERROR)
                    ;
                else
                    logger.error("response from memcache error " + res.getStatus().name());
            }
            // More than one expected response gives the handler the list; otherwise it gets the
            // first value, and an empty list makes get(0) throw, which goes to exceptionCaught.
            if (cd.getWaitCount() > 1) {
                callback.messageReceive((T) objList);
            } else {
                callback.messageReceive((T) objList.get(0));
            }
        } catch (Exception e) {
            callback.exceptionCaught(e);
        }
    }

    private static final Log logger = LogFactory.getLog(Callback.class);
    private IProtocolFactory protocolFactory;
    private ISerializer serializer;
}
