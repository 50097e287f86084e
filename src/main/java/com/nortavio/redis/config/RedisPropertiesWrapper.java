package com.nortavio.redis.config;

import java.time.Duration;

import org.springframework.boot.autoconfigure.data.redis.RedisProperties;

/**
 * Redeclares timeout, jedis and lettuce, so the getters here return this class's own fields rather
 * than the inherited values.
 */
public class RedisPropertiesWrapper extends RedisProperties {

    /**
     * key.
     */
    private String key = "www.sample-cache.example";

    /**
     * cache.
     */
    private int cacheSeconds = 60;

    /**
     * timeout.
     */
    private Duration timeout = Duration.ofMillis(10000);

    /**
     * jedis.
     */
    private Jedis jedis;

    /**
     * lettuce.
     */
    private Lettuce lettuce;

    /**
     * getKey.
     * @return key
     */
    public String getKey() {
        return key;
    }

    /**
     * getCacheSeconds.
     * @return cacheSeconds
     */
    public int getCacheSeconds() {
        return cacheSeconds;
    }

    /**
     * getTimeout.
     * @return timeout
     */
    @Override
    public Duration getTimeout() {
        // Defaults to 10000 ms, that is 10 seconds, until setTimeout is called.
        return timeout;
    }

    /**
     * getJedis.
     * @return jedis
     */
    public Jedis getJedis() {
        // Null until setJedis is called, since no default instance is created here.
        return jedis;
    }

    /**
     * getLettuce.
     * @return lettuce
     */
    @Override
    public Lettuce getLettuce() {
        // Null until setLettuce is called, since no default instance is created here.
        return lettuce;
    }

    /**
     * setKey.
     * @param key k
     */
    public void setKey(final String key) {
        this.key = key;
    }

    /**
     * setCacheSeconds.
     * @param cacheSeconds cs
     */
    public void setCacheSeconds(final int cacheSeconds) {
        this.cacheSeconds = cacheSeconds;
    }

    /**
     * setTimeout.
     * @param timeout timeout
     */
    public void setTimeout(final Duration timeout) {
        this.timeout = timeout;
    }

    /**
     * setJedis.
     * @param jedis j
     */
    public void setJedis(final Jedis jedis) {
        this.jedis = jedis;
    }

    /**
     * setLettuce.
     * @param lettuce l
     */
    public void setLettuce(final Lettuce lettuce) {
        this.lettuce = lettuce;
    }

}
