/*
 * Holds one RedisProperties per alias, keyed by alias name and bound from the nortavio.redis
 * prefix, with the constructor-injected properties stored under "default". After binding, Spring
 * calls afterPropertiesSet, which gives each entry that has no timeout a ten-second default.
 */
package com.nortavio.redis.properties;

import com.nortavio.redis.config.RedisProperties;

import java.time.Duration;
import java.util.HashMap;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "nortavio.redis")
public class MultipleRedisProperties extends HashMap<String, RedisProperties> implements InitializingBean {
    /**
     * Milliseconds, so 10000 becomes a ten-second Duration.
     */
    private static final long DEFAULT_TIMEOUT = 10000L;

    public MultipleRedisProperties(RedisProperties redisProperties) {
        put("default", redisProperties);
    }

    private boolean initialized = false;

    @Override
    public void afterPropertiesSet() throws Exception {
        // Repeated calls do nothing, so only entries present at the first call get the default
        // timeout.
        if (initialized) {
            return;
        }
        this.forEach((k, v) -> {
            if (v.getTimeout() == null) {
                v.setTimeout(Duration.ofMillis(DEFAULT_TIMEOUT));
            }
        });
        initialized = true;
    }
}
