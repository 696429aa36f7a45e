package com.ixleria.spat.memcached.serializer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.ixleria.spat.memcached.exception.SerializerException;

public class FastjsonSerializer implements ISerializer{


	@Override
	public <T> byte[] serialize(T o) throws SerializerException {
		try {
			// WriteClassName embeds each object's type name, which deSerialize follows only within
			// the requested class.
			return JSON.toJSONBytes(o, SerializerFeature.WriteClassName);
		} catch (Exception e) {
			throw new SerializerException(e);
		}
	}

	@Override
	public <T> T deSerialize(byte[] buf,Class<T> clazz) throws SerializerException {
		try {
			// The requested class drives the type; without one (null), fastjson's autoType rules
			// decide, as for any Object.
			return JSON.parseObject(buf, clazz == null ? Object.class : clazz);
		} catch (Exception e) {
			throw new SerializerException(e);
		}
	}


}
