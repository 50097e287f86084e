/*
 * Static access to Redis beans registered per alias, plus direct serialization helpers. Each
 * method that takes an alias looks up a bean named alias plus a fixed suffix, so "default"
 * resolves to "defaultRedisTemplate", and each overload without an alias passes "default". Value
 * and hash calls go through the looked-up RedisTemplate and its own configured serializers, not
 * through SERIALIZER.
 */
package com.nortavio.redis.util;

import com.nortavio.redis.support.GenericSerializationStrategy;
import com.nortavio.spring.util.SpringUtil;

import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.ValueOperations;

public final class RedisUtil {
    private static final String DEFAULT = "default";

    /**
     * Used only by serialize and deserialize below.
     */
    private static final GenericSerializationStrategy SERIALIZER = new GenericSerializationStrategy();

    private RedisUtil(){ }

    public static RedisConnectionFactory getConnectionFactory(String alias) {
        return SpringUtil.getBean(alias + "RedisConnectionFactory", RedisConnectionFactory.class);
    }

    public static RedisConnectionFactory getConnectionFactory() {
        return getConnectionFactory(DEFAULT);
    }

    /**
     * Opens a connection from the factory; the caller owns it and should close it.
     */
    public static RedisConnection getConnection(String alias) {
        return getConnectionFactory(alias).getConnection();
    }

    public static RedisConnection getConnection() {
        return getConnection(DEFAULT);
    }

    /**
     * Strings become their text bytes rather than a Java-serialized String object, so "abc" is
     * stored as readable text.
     */
    public static byte[] serialize(Object obj) {
        if (obj instanceof String) {
            return SERIALIZER.serialize((String) obj);
        }
        return SERIALIZER.serialize(obj);
    }

    public static <T> T deserialize(byte[] bytes, Class<T> clazz) {
        // Mirrors serialize: pass String.class for bytes written from a String and another class
        // for Java-serialized objects, since the two paths read different formats.
        if (clazz == String.class) {
            return (T) SERIALIZER.deserialize(bytes);
        }
        return SERIALIZER.deserialize(bytes, clazz);
    }

    /**
     * Raw type, so keys and values are Object and the caller must cast results.
     */
    public static RedisTemplate redisTemplate(String alias) {
        return SpringUtil.getBean(alias + "RedisTemplate", RedisTemplate.class);
    }

    public static RedisTemplate redisTemplate() {
        return redisTemplate(DEFAULT);
    }

    public static StringRedisTemplate stringRedisTemplate(String alias) {
        return SpringUtil.getBean(alias + "StringRedisTemplate", StringRedisTemplate.class);
    }

    public static StringRedisTemplate stringRedisTemplate() {
        return stringRedisTemplate(DEFAULT);
    }

    public static ValueOperations value(String redisName) {
        return redisTemplate(redisName).opsForValue();
    }

    public static ValueOperations value() {
        return value(DEFAULT);
    }

    public static HashOperations hash(String redisName) {
        return redisTemplate(redisName).opsForHash();
    }

    public static HashOperations hash() {
        return hash(DEFAULT);
    }

    public static void set(String redisName, Object key, Object value) {
        value(redisName).set(key, value);
    }

    public static void set(Object key, Object value) {
        set(DEFAULT, key, value);
    }

    /**
     * timeout is in seconds, so 60 makes the key expire after one minute.
     */
    public static void set(String redisName, Object key, Object value, long timeout) {
        value(redisName).set(key, value, timeout, TimeUnit.SECONDS);
    }

    public static void set(Object key, Object value, long timeout) {
        set(DEFAULT, key, value, timeout);
    }

    /**
     * Returns whatever the template's value serializer produces, or null when the key is absent.
     */
    public static Object get(String redisName, Object key) {
        return value(redisName).get(key);
    }

    public static Object get(Object key) {
        return get(DEFAULT, key);
    }

    /**
     * name is the Redis key of the hash, and key is the field inside it.
     */
    public static void hashSet(String redisName, Object name, Object key, Object value) {
        hash(redisName).put(name, key, value);
    }

    public static void hashSet(Object name, Object key, Object value) {
        hashSet(DEFAULT, name, key, value);
    }

    public static Object hashGet(String redisName, Object name, Object key) {
        return hash(redisName).get(name, key);
    }

    public static Object hashGet(Object name, Object key) {
        return hashGet(DEFAULT, name, key);
    }

    public static void delete(String redisName, Object key) {
        // The Boolean result telling whether a key was removed is dropped.
        redisTemplate(redisName).delete(key);
    }

    public static void delete(Object key) {
        delete(DEFAULT, key);
    }
}
