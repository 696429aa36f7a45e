/*
 * Turns a value into bytes with ObjectOutputStream and back with ObjectInputStream; a failure
 * either way reaches the caller as SerializerException.
 */
package com.ixleria.spat.memcached.serializer;

import com.ixleria.spat.memcached.exception.SerializerException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization: values must be Serializable. clazz is not needed to read them back.
 */
public class JavaSerializer implements ISerializer {

	@Override
	public <T> byte[] serialize(T o) throws SerializerException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(o);
			// close flushes the block data ObjectOutputStream still buffers, so it must come
			// before toByteArray or the array can be cut short.
			out.close();
			return bytes.toByteArray();
		} catch (Exception e) {
			throw new SerializerException(e);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T deSerialize(byte[] buf, Class<T> clazz) throws SerializerException {
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(buf));
			try {
				// The cast to T is unchecked, so a stored object of another type passes here and
				// fails with ClassCastException where the caller uses it.
				return (T) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new SerializerException(e);
		}
	}
}
