/*
 * Runs RedisUtil and RedisHandler against the auto-configured templates and a live Redis. It
 * checks that the static helpers hand out the injected template beans, that a numeric third
 * argument to set gives the key an expiry, and that the "order" alias keeps its own keys apart
 * from the default source. It also checks that strings serialize as UTF-8 text while other objects
 * use Java object serialization.
 */
package com.nortavio.redis;

import static org.assertj.core.api.Assertions.assertThat;

import com.nortavio.redis.handler.RedisHandler;
import com.nortavio.redis.util.RedisUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;

@SpringBootTest
class RedisStarterTest {

    @Autowired
    private RedisTemplate<Object, Object> redisTemplate;

    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    @Test
    void defaultSource() {
        // isSameAs checks identity: the helpers must return the very beans Spring injected, not
        // templates they built themselves.
        assertThat(redisTemplate).isSameAs(RedisUtil.redisTemplate());
        assertThat(stringRedisTemplate).isSameAs(RedisUtil.stringRedisTemplate());

        RedisUtil.set("test:plain", "v1");
        assertThat(RedisUtil.get("test:plain")).isEqualTo("v1");
        RedisUtil.set("test:timed", "v2", 30);
        // The third argument is read as seconds. getExpire must lie between 1 and 30, so a key
        // with no expiry (-1) or a missing key (-2) fails.
        assertThat(redisTemplate.getExpire("test:timed")).isBetween(1L, 30L);
        RedisUtil.hashSet("test:hash", "field", "v3");
        assertThat(RedisUtil.hashGet("test:hash", "field")).isEqualTo("v3");
        RedisUtil.delete("test:plain");
        RedisUtil.delete("test:timed");
        RedisUtil.delete("test:hash");
        assertThat(RedisUtil.get("test:plain")).isNull();
        assertThat(redisTemplate.hasKey("test:hash")).isFalse();

        stringRedisTemplate.opsForValue().set("test:string", "text");
        // try-with-resources closes the connection. The raw get compares bytes, so the
        // StringRedisTemplate must have stored the value as plain UTF-8.
        try (RedisConnection connection = RedisUtil.getConnection()) {
            assertThat(connection.get("test:string".getBytes(StandardCharsets.UTF_8)))
                    .isEqualTo("text".getBytes(StandardCharsets.UTF_8));
        }
        stringRedisTemplate.delete("test:string");
    }

    @Test
    void aliasSourceKeepsItsOwnDatabase() {
        RedisUtil.set("order", "test:alias", "order-value");
        assertThat(RedisUtil.get("order", "test:alias")).isEqualTo("order-value");
        // The key written through "order" must be invisible from the default source, so the alias
        // uses a different database or server.
        assertThat(RedisUtil.get("test:alias")).isNull();
        RedisUtil.delete("order", "test:alias");
        assertThat(RedisUtil.get("order", "test:alias")).isNull();
    }

    @Test
    void aliasStringRedisTemplateReadsAndWrites() {
        StringRedisTemplate order = RedisUtil.stringRedisTemplate("order");
        order.opsForValue().set("test:alias-string", "plain");
        assertThat(order.opsForValue().get("test:alias-string")).isEqualTo("plain");
        // Same separation for the alias StringRedisTemplate: the default string template must not
        // see its key.
        assertThat(stringRedisTemplate.hasKey("test:alias-string")).isFalse();
        order.delete("test:alias-string");
    }

    @Test
    void redisHandlerHelpers() {
        assertThat(RedisHandler.template()).isSameAs(redisTemplate);
        RedisHandler.set("test:handler", "h1");
        assertThat(RedisHandler.get("test:handler")).isEqualTo("h1");
        RedisHandler.set("test:handler-timed", "h2", 30);
        assertThat(redisTemplate.getExpire("test:handler-timed")).isBetween(1L, 30L);
        RedisHandler.hashSet("test:handler-hash", "field", "h3");
        assertThat(RedisHandler.hashGet("test:handler-hash", "field")).isEqualTo("h3");
        RedisHandler.delete("test:handler");
        RedisHandler.delete("test:handler-timed");
        RedisHandler.delete("test:handler-hash");
        assertThat(RedisHandler.get("test:handler")).isNull();
        assertThat(redisTemplate.hasKey("test:handler-hash")).isFalse();
    }

    @Test
    void serializeStringsAsTextAndObjectsThroughJdk() {
        // The cast selects serialize(Object), yet a String must still come out as its bare UTF-8
        // bytes rather than a serialized object.
        byte[] text = RedisUtil.serialize((Object) "text");
        assertThat(text).isEqualTo("text".getBytes(StandardCharsets.UTF_8));
        assertThat(RedisUtil.deserialize(text, String.class)).isEqualTo("text");

        ArrayList<Integer> list = new ArrayList<>(Arrays.asList(1, 2));
        byte[] bytes = RedisUtil.serialize(list);
        // 0xAC 0xED is the magic that opens every Java object serialization stream, so a list goes
        // through JDK serialization and must round-trip equal.
        assertThat(bytes).startsWith((byte) 0xAC, (byte) 0xED);
        assertThat(RedisUtil.deserialize(bytes, ArrayList.class)).isEqualTo(list);
    }
}
