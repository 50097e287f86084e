/*
 * Serializes strings as text bytes and every other object with Java serialization, supplying the
 * four protected hooks of BaseRedisSerializationStrategy; RedisUtil uses one shared instance.
 */
package com.nortavio.redis.support;

import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

public class GenericSerializationStrategy extends BaseRedisSerializationStrategy {
    private static final StringRedisSerializer STRING_SERIALIZER;
    private static final JdkSerializationRedisSerializer OBJECT_SERIALIZER;
    static {
        STRING_SERIALIZER = new StringRedisSerializer();
        OBJECT_SERIALIZER = new JdkSerializationRedisSerializer();
    }

    @Override
    protected <T> T deserializeInternal(byte[] bytes, Class<T> clazz) {
        // clazz is not consulted, so the object's type comes from the bytes; the cast is
        // unchecked, so a mismatch surfaces as a ClassCastException where the caller uses the
        // result.
        return (T) OBJECT_SERIALIZER.deserialize(bytes);
    }

    @Override
    protected String deserializeInternal(byte[] bytes) {
        return STRING_SERIALIZER.deserialize(bytes);
    }

    @Override
    protected byte[] serializeInternal(Object object) {
        return OBJECT_SERIALIZER.serialize(object);
    }

    @Override
    protected byte[] serializeInternal(String data) {
        return STRING_SERIALIZER.serialize(data);
    }
}
