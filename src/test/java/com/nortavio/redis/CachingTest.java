/*
 * Runs ItemService against a live Redis and checks that @Cacheable stores one entry per distinct
 * argument under keys starting with items:: and that each entry carries an expiry.
 */
package com.nortavio.redis;

import static org.assertj.core.api.Assertions.assertThat;

import com.nortavio.redis.TestApplication.ItemService;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;

@SpringBootTest
class CachingTest {

    @Autowired
    private ItemService itemService;

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    @Test
    void cacheableRunsOncePerArgumentWithConfiguredTtl() {
        // Clears leftover entries so the first call with "a" is a miss. Calls are counted as a
        // difference because the ItemService counter is never reset between tests.
        stringRedisTemplate.delete(stringRedisTemplate.keys("items::*"));
        int before = itemService.calls();

        assertThat(itemService.find("a")).isEqualTo("item-a");
        assertThat(itemService.find("a")).isEqualTo("item-a");
        assertThat(itemService.calls() - before).isEqualTo(1);
        assertThat(itemService.find("b")).isEqualTo("item-b");
        assertThat(itemService.calls() - before).isEqualTo(2);

        Set<String> keys = stringRedisTemplate.keys("items::*");
        assertThat(keys).hasSize(2);
        for (String key : keys) {
            // getExpire gives the remaining seconds, which must fall between 100 and 120 for each
            // entry.
            assertThat(stringRedisTemplate.getExpire(key)).isBetween(100L, 120L);
        }
        stringRedisTemplate.delete(keys);
    }
}
