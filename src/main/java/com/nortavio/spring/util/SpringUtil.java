/*
 * Keeps the ApplicationContext that Spring hands over in a static field, so static code can fetch
 * beans by name and type; getBean works only after setApplicationContext has run.
 */
package com.nortavio.spring.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 功能描述： 静态获取Spring容器中的bean<br>
 */
public class SpringUtil implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        SpringUtil.applicationContext = applicationContext;
    }

    public static <T> T getBean(String name, Class<T> type) {
        return applicationContext.getBean(name, type);
    }
}
