/*
 * Registers ItemService as a bean so Spring wraps find with caching under the cache name "items".
 * Its counter records how often the method body really runs.
 */
package com.nortavio.redis;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Bean;

/**
 * An application that gets the starter only through its auto-configuration.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
public class TestApplication {

    @Bean
    public ItemService itemService() {
        return new ItemService();
    }

    public static class ItemService {
        private final AtomicInteger calls = new AtomicInteger();

        @Cacheable("items")
        public String find(String id) {
            // Incremented only on real executions, since a cache hit never reaches the body; the
            // tests compare against this.
            calls.incrementAndGet();
            return "item-" + id;
        }

        public int calls() {
            return calls.get();
        }
    }
}
