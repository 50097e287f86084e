/*
 * Passes each of the four public serialize and deserialize calls of RedisSerializationStrategy
 * straight to a protected Internal counterpart with the same parameters. A subclass therefore
 * supplies only the conversions.
 */
package com.nortavio.redis.support;

/**
 * Hands each public method to the matching protected Internal method that a subclass implements.
 */
public abstract class BaseRedisSerializationStrategy implements RedisSerializationStrategy {

    @Override
    public <T> T deserialize(byte[] bytes, Class<T> clazz) {
        return deserializeInternal(bytes, clazz);
    }

    @Override
    public String deserialize(byte[] bytes) {
        return deserializeInternal(bytes);
    }

    @Override
    public byte[] serialize(Object object) {
        return serializeInternal(object);
    }

    /**
     * Overloads are chosen at compile time, so a String argument lands here, while a String cast
     * to Object reaches serializeInternal(Object).
     */
    @Override
    public byte[] serialize(String data) {
        return serializeInternal(data);
    }

    protected abstract <T> T deserializeInternal(byte[] bytes, Class<T> clazz);

    protected abstract String deserializeInternal(byte[] bytes);

    protected abstract byte[] serializeInternal(Object object);

    protected abstract byte[] serializeInternal(String data);
}
