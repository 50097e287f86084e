/*
 * Turns cache failures into log entries: each handler logs the exception with its stack trace and
 * returns without rethrowing, so the cached method keeps running, and Spring's cache interceptor
 * treats a failed get as a miss and invokes the underlying method.
 */
package com.nortavio.redis.support;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.cache.interceptor.CacheErrorHandler;

public class GenericCacheErrorHandler implements CacheErrorHandler {
    private static final Logger log = LoggerFactory.getLogger(GenericCacheErrorHandler.class);
    @Override
    public void handleCacheGetError(RuntimeException e, Cache cache, Object key) {
        log.error(e.getMessage(), e);
    }

    @Override
    public void handleCachePutError(RuntimeException e, Cache cache, Object key, Object value) {
        log.error(e.getMessage(), e);
    }

    @Override
    public void handleCacheEvictError(RuntimeException e, Cache cache, Object key) {
        log.error(e.getMessage(), e);
    }

    @Override
    public void handleCacheClearError(RuntimeException e, Cache cache) {
        log.error(e.getMessage(), e);
    }
}
