package com.ixleria.spat.memcached.protocol;

import com.ixleria.spat.memcached.exception.ProtocolException;
import com.ixleria.spat.memcached.exception.SerializerException;
import com.ixleria.spat.memcached.serializer.ISerializer;

import java.util.List;

/**
 * Creates the requests sent to memcached and parses its replies. isNoReply asks for the quiet
 * form of a command, which the server answers only on failure.
 */
public interface IProtocolFactory {
	public void setSerializer(ISerializer serializer);

	public Response fromByte(byte[] buf) throws ProtocolException;

	public Request createGet(String key);

	public Request createGetMulti(List<String> keyList);

	public <T> Request createSet(String key, T t, int flags, int expir, boolean isNoReply) throws SerializerException;

	public <T> Request createAdd(String key, T t, int flags, int expir, boolean isNoReply) throws SerializerException;

	public <T> Request createReplace(String key, T t, int flags, int expir, boolean isNoReply) throws SerializerException;

	public Request createDelete(String key, boolean isNoReply);

	public Request createIncr(String key, long amount, long initial, int expir, boolean isNoReply);

	public Request createDecr(String key, long amount, long initial, int expir, boolean isNoReply);
}
