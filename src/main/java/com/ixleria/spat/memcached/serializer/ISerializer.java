/*
 * Contract for turning objects into bytes and back into a requested class, reporting failures as
 * SerializerException.
 */
package com.ixleria.spat.memcached.serializer;

import com.ixleria.spat.memcached.exception.SerializerException;

public interface ISerializer {
	public <T> byte[] serialize(T object) throws SerializerException;
	
	public <T> T deSerialize(byte[] bytes,Class<T> clazz) throws SerializerException;
}
