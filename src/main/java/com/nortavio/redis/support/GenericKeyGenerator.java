package com.nortavio.redis.support;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.springframework.cache.interceptor.KeyGenerator;

/**
 * Builds a cache key from the target's class, the method name and the arguments, for example
 * "com.example.OrderService:find:[42]".
 */
public class GenericKeyGenerator implements KeyGenerator {

    @Override
    public Object generate(Object target, Method method, Object... params) {
        return target.getClass().getName() + ":" + method.getName() + ":" + Arrays.deepToString(params);
    }
}
