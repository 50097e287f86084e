/*
 * Binds settings under the spring.redis prefix, extending Spring Boot's Redis properties with a
 * signing key, an encrypted flag and a cache duration, and declaring the PasswordProperties
 * interface.
 */
package com.nortavio.redis.properties;

import com.nortavio.core.properties.PasswordProperties;

import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix="spring.redis")
public class EncryptRedisProperties extends RedisProperties implements PasswordProperties{
	
	private String signingKey;
	
	/**
	 * Stays false unless the property is set.
	 */
	private boolean encrypted = false;
	
	/**
	 * Counted in seconds; 60 applies when no value is configured.
	 */
	private int cacheSeconds = 60;

	public String getSigningKey() {
		return signingKey;
	}

	public void setSigningKey(String signingKey) {
		this.signingKey = signingKey;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public int getCacheSeconds() {
		return cacheSeconds;
	}

	public void setCacheSeconds(int cacheSeconds) {
		this.cacheSeconds = cacheSeconds;
	}
}
