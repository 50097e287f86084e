/*
 * Exercises RedisDistributedLock against a live Redis. A second lock on a held name waits and then
 * fails, a released name can be taken at once, and a lock whose expiry has passed can be taken
 * over.
 */
package com.nortavio.redis;

import static org.assertj.core.api.Assertions.assertThat;

import com.nortavio.redis.lang.RedisDistributedLock;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;

@SpringBootTest
class RedisDistributedLockTest {

    @Autowired
    private RedisTemplate<Object, Object> redisTemplate;

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    @BeforeEach
    void clearLocks() {
        // Removes the LOCK_-prefixed keys these locks are expected to use, so a key left by an
        // earlier run cannot block acquire.
        stringRedisTemplate.delete(Arrays.asList("LOCK_test-job", "LOCK_test-expired"));
    }

    @Test
    void secondLockWaitsUntilRelease() {
        RedisDistributedLock first = new RedisDistributedLock(redisTemplate, "test-job");
        assertThat(first.acquire()).isTrue();

        // The test treats the third argument as a wait in milliseconds: acquire must fail, and
        // only after at least 300 ms.
        RedisDistributedLock waiting = new RedisDistributedLock(redisTemplate, "test-job", 300);
        long start = System.currentTimeMillis();
        assertThat(waiting.acquire()).isFalse();
        assertThat(System.currentTimeMillis() - start).isGreaterThanOrEqualTo(300L);

        first.release();
        // With a wait of 0, acquire succeeds right away only because release removed the first
        // holder's key.
        RedisDistributedLock next = new RedisDistributedLock(redisTemplate, "test-job", 0);
        assertThat(next.acquire()).isTrue();
        next.release();
    }

    @Test
    void expiredLockIsTakenOver() throws InterruptedException {
        // The fourth argument, 50, acts as the lock's expiry, and the 100 ms sleep lets it lapse
        // before next tries.
        RedisDistributedLock abandoned = new RedisDistributedLock(redisTemplate, "test-expired", 0, 50);
        assertThat(abandoned.acquire()).isTrue();
        Thread.sleep(100);

        RedisDistributedLock next = new RedisDistributedLock(redisTemplate, "test-expired", 0);
        assertThat(next.acquire()).isTrue();
        // The stale holder's release must not free next's lock: a fresh lock still fails
        // afterwards, so release frees only what its own instance holds.
        abandoned.release();
        assertThat(new RedisDistributedLock(redisTemplate, "test-expired", 0).acquire()).isFalse();
        next.release();
    }
}
