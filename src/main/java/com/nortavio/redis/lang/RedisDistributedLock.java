/*
 * Implements a lock shared across processes by storing an expiry timestamp, as plain text, under a
 * prefixed Redis key. acquire creates the key with SETNX, takes over a stale key with GETSET once
 * its stored time has passed, and retries every 100 ms until the wait budget is spent. release
 * deletes the key only while this instance's own expiry has not yet passed. The three private
 * helpers each run one command through the template with string serialization and turn errors into
 * a logged null or false. Both public methods are synchronized, so threads sharing one instance
 * take turns on the locked and lockExpires state.
 */
package com.nortavio.redis.lang;

import com.nortavio.core.base.lang.BaseDistributedLock;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * <p>
 * 功能描述： 基于Redis实现的分布式锁<br>
 */
public class RedisDistributedLock extends BaseDistributedLock {
    private static final Logger log = LoggerFactory.getLogger(RedisDistributedLock.class);

    /**
     * 获取锁时每次自旋等待时间分辨率
     */
    private static final int DEFAULT_ACQUIRE_RESOLUTION_MILLIS = 100;

    /**
     * 锁的超时时间（毫秒），过期后自动释放锁
     */
    private static final int EXPIRE_MSECS = 60 * 1000;

    /**
     * 获取锁的超时时间（毫秒），超过这个时间则放弃获取锁
     */
    private static final int TIMEOUT_MSECS = 10 * 1000;
    /**
     * redis操作对象
     */
    private final RedisTemplate<Object, Object> redisTemplate;
    /**
     * 锁的有效期 - 毫秒
     */
    private final int expireMsecs;
    /**
     * 获取锁的等待时间 - 毫秒
     */
    private final int timeoutMsecs;
    /**
     * Expiry time in milliseconds of the lock this instance last acquired
     */
    private long lockExpires;

    /**
     * Uses a 10-second wait and a 60-second lock life.
     */
    public RedisDistributedLock(RedisTemplate<Object, Object> redisTemplate, String lockKey) {
        this(redisTemplate, lockKey, TIMEOUT_MSECS, EXPIRE_MSECS);
    }

    /**
     * Keeps the 60-second lock life.
     */
    public RedisDistributedLock(RedisTemplate<Object, Object> redisTemplate, String lockKey, int timeoutMsecs) {
        this(redisTemplate, lockKey, timeoutMsecs, EXPIRE_MSECS);
    }

    /**
     * 创建Redis锁的核心构造函数
     *
     * @param redisTemplate
     * @param lockKey                      - 锁的key
     * @param timeoutMsecs                 - 获取锁的超时时间
     * @param expireMsecs                  - 锁的有效期
     */
    public RedisDistributedLock(RedisTemplate<Object, Object> redisTemplate, String lockKey, int timeoutMsecs, int expireMsecs) {
        // A null template or key fails here rather than later inside a Redis call.
        if (redisTemplate == null) {
            throw new NullPointerException();
        }
        if (lockKey == null) {
            throw new NullPointerException();
        }
        this.redisTemplate = redisTemplate;
        // 对使用者传入的key进一步封装
        this.lockKey = "LOCK_" + lockKey;
        // A negative wait time is not rejected; it makes acquire return false without ever trying.
        this.timeoutMsecs = timeoutMsecs;
        this.expireMsecs = expireMsecs;
        log.info("初始化Redis锁，lockKey：{}", this.lockKey);
        log.info("初始化Redis锁，锁超时时间：{}", this.expireMsecs);
        log.info("初始化Redis锁，锁等待时间：{}", this.timeoutMsecs);
    }

    /**
     * 获取key值
     */
    private String get(final String key) {
        // Reads the key as a UTF-8 string. A missing key or a failed call gives null, which
        // acquire treats as no expired lock to take over.
        Object obj = null;
        try {
            obj = redisTemplate.execute((RedisCallback<Object>) connection -> {
                StringRedisSerializer stringRedisSerializer = new StringRedisSerializer();
                byte[] data = connection
                        .get(Objects.requireNonNull(stringRedisSerializer.serialize(key)));
                connection.close();
                if (data == null) {
                    return null;
                }
                return stringRedisSerializer.deserialize(data);
            });
        } catch (Exception e) {
            log.error("get redis error, key : {}", key,e);
        }
        return obj != null ? obj.toString() : null;
    }

    /**
     * key不存在时设置key和value
     */
    private boolean setNx(final String key, final String value) {
        // True only when Redis reports the key was created; an exception or a null reply counts as
        // false.
        Object obj = null;
        try {
            obj = redisTemplate.execute((RedisCallback<Object>) connection -> {
                StringRedisSerializer stringRedisSerializer = new StringRedisSerializer();
                Boolean success = connection.setNX(Objects.requireNonNull(stringRedisSerializer.serialize(key)),
                        Objects.requireNonNull(stringRedisSerializer.serialize(value)));
                connection.close();
                return success;
            });
        } catch (Exception e) {
            log.error("setNx redis error, key : {}", key,e);
        }
        return obj != null ? (Boolean) obj : false;
    }

    /**
     * 设置新值并返回旧值
     */
    private String getSet(final String key, final String value) {
        // Writes the new value unconditionally and returns the previous one; a missing key or a
        // failed call gives null.
        Object obj = null;
        try {
            obj = redisTemplate.execute((RedisCallback<Object>) connection -> {
                StringRedisSerializer stringRedisSerializer = new StringRedisSerializer();
                byte[] ret = connection.getSet(Objects.requireNonNull(stringRedisSerializer.serialize(key)),
                        Objects.requireNonNull(stringRedisSerializer.serialize(value)));
                connection.close();
                return stringRedisSerializer.deserialize(ret);
            });
        } catch (Exception e) {
            log.error("setNX redis error, key : {}", key,e);
        }
        return obj != null ? (String) obj : null;
    }

    /**
     * 获取锁
     */
    public synchronized boolean acquire() {
        try {
            // The budget drops by 100 ms per failed round, and the loop runs while it is not
            // negative. The default 10000 ms therefore allows 101 attempts, each followed by a 100
            // ms sleep when it fails.
            int timeout = timeoutMsecs;
            while (timeout >= 0) {
                // 锁到期时间
                long expires = System.currentTimeMillis() + expireMsecs + 1;
                String expiresStr = String.valueOf(expires);
                if (this.setNx(lockKey, expiresStr)) {
                    // lock acquired
                    locked = true;
                    lockExpires = expires;
                    log.info("锁定成功，lockKey：{}，锁超时时间：{}", lockKey, expiresStr);
                    return true;
                }

                // SETNX failed, so the key exists, and its value is read to see whether the
                // holder's time has run out. A value that is not a number makes parseLong throw,
                // which ends the attempt with false through the catch.
                String currentValueStr = this.get(lockKey);
                // 判断锁是否已经过期，过期则重新设置并获取
                if (currentValueStr != null && Long.parseLong(currentValueStr) < System.currentTimeMillis()) {
                    // 设置锁并返回旧值
                    String oldValueStr = this.getSet(lockKey, expiresStr);
                    // 比较锁的时间，如果不一致则可能是其他锁已经修改了值并获取
                    if (oldValueStr != null && oldValueStr.equals(currentValueStr)) {
                        // If two nodes both read 1000 and both call GETSET, only the first gets
                        // 1000 back. The second sees the first node's new value and keeps
                        // retrying.
                        locked = true;
                        // Records the value this instance wrote, which release compares with the
                        // clock.
                        lockExpires = expires;
                        log.info("锁定成功，lockKey：{}，锁超时时间：{}", lockKey, expiresStr);
                        return true;
                    }
                }
                log.info("尝试获取锁定，lockKey：{}，等待时间时间：{}", lockKey, DEFAULT_ACQUIRE_RESOLUTION_MILLIS);
                timeout -= DEFAULT_ACQUIRE_RESOLUTION_MILLIS;
                // 延迟100毫秒后重试
                Thread.sleep(DEFAULT_ACQUIRE_RESOLUTION_MILLIS);
            }
        } catch (Throwable e) {
            // An interrupt during the sleep or any other failure ends the attempt with false; an
            // interrupt is passed on by setting the thread's interrupt flag again.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            log.error(e.getMessage(), e);
        }
        return false;
    }

    /**
     * 释放锁
     */
    public synchronized void release() {
        try {
            // locked is cleared even when nothing is deleted, so a repeated release does nothing.
            if (locked) {
                // The key is deleted as the same plain text bytes that setNx wrote, and only before
                // this lock's expiry: after it, another node may have taken the lock over.
                Long deleted = System.currentTimeMillis() >= lockExpires ? null : redisTemplate.execute((RedisCallback<Long>) connection ->
                        connection.del(Objects.requireNonNull(new StringRedisSerializer().serialize(lockKey))));
                // A null result means the expiry had passed and no delete was sent; that case and
                // a zero count are both logged as errors.
                if (deleted != null && deleted > 0) {
                    log.info("释放锁成功，lockKey：{}", lockKey);
                }else {
                    log.error("delete redis key error, key : {}", lockKey);
                }
                locked = false;
            }
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
        }
    }
}
