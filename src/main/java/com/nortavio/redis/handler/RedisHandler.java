/*
 * Exposes a Spring RedisTemplate through static helpers: the constructor stores the injected
 * template in a static field, and each helper reads it, so no helper may run before Spring builds
 * this bean. Plain values go through opsForValue, hash fields through opsForHash, and deletes
 * through the template.
 */
package com.nortavio.redis.handler;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.stereotype.Component;

@Component
public class RedisHandler {

    /**
     * Static and shared by every instance, so each construction overwrites the template all
     * helpers use.
     */
    private static RedisTemplate redisTemplate;

    @Autowired
    public RedisHandler(RedisTemplate<Object, Object> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    public static RedisTemplate template() {
        return redisTemplate;
    }

    public static ValueOperations value() {
        return redisTemplate.opsForValue();
    }

    public static HashOperations hash() {
        return redisTemplate.opsForHash();
    }

    public static void set(Object key, Object value) {
        value().set(key, value);
    }

    /**
     * The timeout is always read as seconds.
     */
    public static void set(Object key, Object value, long timeout) {
        value().set(key, value, timeout, TimeUnit.SECONDS);
    }

    // 获取k/v结构中的v
    public static Object get(Object key) {
        return value().get(key);
    }

    // 设置hash结构中的k/v
    public static void hashSet(Object name, Object key, Object value) {
        hash().put(name, key, value);
    }

    /**
     * Looks up the field key inside the hash stored under name.
     */
    public static Object hashGet(Object name, Object key) {
        return hash().get(name, key);
    }

    /**
     *  删除指定key
     * @param key
     */
    public static void delete(Object key) {
        template().delete(key);
    }

}
