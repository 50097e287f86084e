/*
 * Checks that the @Cacheable ItemService still answers when Redis cannot be reached. Nothing is
 * cached, so the method body runs on every call.
 */
package com.nortavio.redis;

import static org.assertj.core.api.Assertions.assertThat;

import com.nortavio.redis.TestApplication.ItemService;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest
class CacheUnreachableTest {

    @DynamicPropertySource
    static void closedPort(DynamicPropertyRegistry registry) throws IOException {
        // Binding port 0 takes a free port from the OS, and the socket closes when the try block
        // ends, so Redis is pointed at a port that was free and now has no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            registry.add("spring.redis.port", socket::getLocalPort);
        }
    }

    @Autowired
    private ItemService itemService;

    @Test
    void cachedMethodStillAnswersWithoutRedis() {
        assertThat(itemService.find("x")).isEqualTo("item-x");
        assertThat(itemService.find("x")).isEqualTo("item-x");
        // Two calls and two executions show the second call was not served from the cache.
        assertThat(itemService.calls()).isEqualTo(2);
    }
}
