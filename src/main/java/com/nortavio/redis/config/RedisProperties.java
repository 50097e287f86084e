/*
 * Extends Spring Boot's Redis properties with three settings, bound both from spring.redis and per
 * alias under nortavio.redis: an AES key and a flag deciding whether the password is decrypted at
 * startup, and the cache entry lifetime.
 */
package com.nortavio.redis.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 扩展属性
 */
@ConfigurationProperties(prefix = "spring.redis")
public class RedisProperties extends org.springframework.boot.autoconfigure.data.redis.RedisProperties {

    // 加密密钥
    private String key = "CHANGE_ME_AES_KEY";

    // 密码是否加密
    private boolean pwdEncrypted = false;

    // 默认缓存的默认过期时间（秒）
    private int cacheSeconds = 60;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isPwdEncrypted() {
        return pwdEncrypted;
    }

    public void setPwdEncrypted(boolean pwdEncrypted) {
        this.pwdEncrypted = pwdEncrypted;
    }

    /**
     * Passed to Duration.ofSeconds as the cache manager's entry TTL; 60 makes entries expire a
     * minute after being written.
     */
    public int getCacheSeconds() {
        return cacheSeconds;
    }

    public void setCacheSeconds(int cacheSeconds) {
        this.cacheSeconds = cacheSeconds;
    }
}
