package com.ixleria.spat.memcached.serializer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.ixleria.spat.memcached.exception.SerializerException;

public class FastjsonSerializer implements ISerializer{


	@Override
	public <T> byte[] serialize(T o) throws SerializerException {
		try {
			// WriteClassName embeds each object's type name so deSerialize can rebuild the
			// concrete type without clazz.
			return 	JSON.toJSONBytes(o, new SerializerFeature[]{SerializerFeature.WriteClassName});
		} catch (Exception e) {
			throw new SerializerException(e);
		}
	}

	@Override
	public <T> T deSerialize(byte[] buf,Class<T> clazz) throws SerializerException {
		try {
			// clazz is ignored here, and the cast is unchecked.
			return (T) JSON.parse(buf, new Feature[0]);
		} catch (Exception e) {
			throw new SerializerException(e);
		}
	}


}
