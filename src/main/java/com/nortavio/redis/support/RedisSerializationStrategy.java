package com.nortavio.redis.support;

/**
 * Strings have their own overloads so they can be encoded differently from objects; read data back
 * with the overload that wrote it.
 */
public interface RedisSerializationStrategy {
    /**
     * deserialize byte array to class.
     * @param bytes byte array use as source of deserialize.
     * @param clazz class
     * @param <T> target Object type
     * @return target Object
     */
    public <T> T deserialize(byte[] bytes, Class<T> clazz);

    /**
     * deserialize byte array to String.
     * @param bytes byte array use as source of deserialize.
     * @return target String Object.
     */
    public String deserialize(byte[] bytes);

    /**
     * serialize Object to byte array.
     * @param object Object will be serialized.
     * @return byte array
     */
    public byte[] serialize(Object object);

    /**
     * serialize String to byte array.
     * @param data String data
     * @return byte array
     */
    public byte[] serialize(String data);
}
