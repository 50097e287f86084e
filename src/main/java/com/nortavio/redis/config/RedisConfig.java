/*
 * Builds, for each alias in the multiple-Redis properties, a Lettuce connection factory, a
 * fastjson RedisTemplate, a string template and a Redis cache manager. Each object is kept in an
 * alias-keyed map and registered as a singleton named after the alias and the type.
 * afterPropertiesSet fills the maps, and the @Bean methods then hand out the "default" entries as
 * primary beans, so they depend on that initialization having run first. The class is ordered
 * before Spring Boot's Redis auto-configurations and also supplies the key generator and error
 * handler for annotation-driven caching.
 */
package com.nortavio.redis.config;

import com.alibaba.fastjson.support.spring.FastJsonRedisSerializer;
import com.nortavio.redis.properties.MultipleRedisProperties;
import com.nortavio.redis.support.GenericCacheErrorHandler;
import com.nortavio.redis.support.GenericKeyGenerator;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.autoconfigure.data.redis.RedisReactiveAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CachingConfigurerSupport;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.interceptor.CacheErrorHandler;
import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.cache.RedisCacheWriter;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisPassword;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceClientConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettucePoolingClientConfiguration;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializationContext;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * 功能描述： redis配置类<br>
 */
@EnableCaching
@EnableConfigurationProperties({
        // This RedisProperties is the class from this package, since it is not imported; Spring
        // Boot's class of the same name is written fully qualified below.
        RedisProperties.class,
        MultipleRedisProperties.class
})
@AutoConfigureBefore({RedisAutoConfiguration.class, RedisReactiveAutoConfiguration.class})
public class RedisConfig extends CachingConfigurerSupport implements InitializingBean {

    private final static Logger log = LoggerFactory.getLogger(RedisConfig.class);

    // Per-alias settings: afterPropertiesSet iterates them by key and value, and redisProperties()
    // reads the "default" entry.
    private final MultipleRedisProperties properties;
    // Registers each built object as a named singleton and, for non-default connection factories,
    // also as a disposable bean.
    private final DefaultListableBeanFactory beanFactory;
    // The four maps hold the built objects under their alias and stay empty until
    // afterPropertiesSet runs; only the "default" entries are read back, by the @Bean methods.
    private final Map<String, RedisConnectionFactory> redisConnectionFactory = new HashMap<>();
    private final Map<String, RedisTemplate<Object, Object>> redisTemplate = new HashMap<>();
    private final Map<String, StringRedisTemplate> stringRedisTemplate = new HashMap<>();
    private final Map<String, CacheManager> cacheManager = new HashMap<>();
    // Guards against a second run, which would open new connections and try to register singleton
    // names already in use, making registerSingleton throw.
    private boolean initialized = false;

    public RedisConfig(MultipleRedisProperties properties, DefaultListableBeanFactory beanFactory) {
        this.properties = properties;
        this.beanFactory = beanFactory;
    }

    /**
     * 当存在Name为redisTemplate类型为RedisTemplate的bean时，该方法不会执行
     *
     * @return RedisTemplate
     */
    @Primary
    @Bean
    @ConditionalOnMissingBean(name = "redisTemplate")
    public RedisTemplate<Object, Object> redisTemplate() {
        // Gives null when no alias named "default" is configured. The same object is also
        // registered as "defaultRedisTemplate", and because it is returned here the container runs
        // its afterPropertiesSet.
        return redisTemplate.get("default");
    }

    @Primary
    @Bean
    @ConditionalOnMissingBean(name = "redisConnectionFactory")
    public RedisConnectionFactory redisConnectionFactory() {
        // buildConnectionFactory leaves the "default" factory unstarted; it is started and later
        // closed because this @Bean method returns it.
        return redisConnectionFactory.get("default");
    }

    @Primary
    @Bean
    public org.springframework.boot.autoconfigure.data.redis.RedisProperties redisProperties() {
        // Publishes the "default" alias settings as the primary bean of Spring Boot's
        // RedisProperties type, which is the type properties.get returns here.
        return properties.get("default");
    }

    @Primary
    @Bean
    @ConditionalOnMissingBean
    public StringRedisTemplate stringRedisTemplate() {
        return stringRedisTemplate.get("default");
    }

    @Primary
    @Bean
    @ConditionalOnMissingBean
    public CacheManager cacheManager() {
        // Backs the caching annotations unless another CacheManager bean exists, with the
        // "default" alias TTL and fastjson values.
        return cacheManager.get("default");
    }

    /**
     * 缓存Key生成策略
     *
     * @return KeyGenerator
     */
    @Override
    public KeyGenerator keyGenerator() {
        return new GenericKeyGenerator();
    }

    /**
     * 缓存通用错误处理器
     *
     * @return CacheErrorHandler
     */
    @Override
    public CacheErrorHandler errorHandler() {
        return new GenericCacheErrorHandler();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Makes repeated calls do nothing; the maps must be filled before any @Bean method above
        // reads them.
        if (initialized) {
            return;
        }
        //初始化所有数据源
        properties.forEach((key, value) -> {
            //创建redis连接工厂
            RedisConnectionFactory redisConnectionFactory = buildConnectionFactory(key, value);
            this.redisConnectionFactory.put(key, redisConnectionFactory);
            // Bean names take a fixed suffix: for example, alias "cache" gives
            // cacheRedisConnectionFactory, cacheRedisTemplate, cacheStringRedisTemplate and
            // cacheCacheManager. A name already in use makes registerSingleton throw, which stops
            // the loop.
            beanFactory.registerSingleton(key + "RedisConnectionFactory", redisConnectionFactory);
            log.info(" init {} redisConnectionFactory success", key);

            //创建redisTemplate
            RedisTemplate<Object, Object> redisTemplate = buildRedisTemplate(key, redisConnectionFactory);
            // The template, string template and cache manager of one alias all reuse this alias's
            // connection factory.
            this.redisTemplate.put(key, redisTemplate);
            beanFactory.registerSingleton(key + "RedisTemplate", redisTemplate);
            log.info(" init {} redisTemplate success", key);

            //创建stringRedisTemplate
            StringRedisTemplate stringRedisTemplate = buildStringRedisTemplate(redisConnectionFactory);
            this.stringRedisTemplate.put(key, stringRedisTemplate);
            beanFactory.registerSingleton(key + "StringRedisTemplate", stringRedisTemplate);
            log.info(" init {} stringRedisTemplate success", key);

            //创建cacheManager
            CacheManager cacheManager = buildCacheManager(redisConnectionFactory, value);
            this.cacheManager.put(key, cacheManager);
            beanFactory.registerSingleton(key + "CacheManager", cacheManager);
            log.info(" init {} cacheManager success", key);
        });
        // Set only after every alias has been built; an exception thrown from the loop leaves it
        // false.
        initialized = true;
    }

    private RedisConnectionFactory buildConnectionFactory(String alias, RedisProperties properties) {
        //生成连接池配置信息
        GenericObjectPoolConfig<Object> poolConfig = new GenericObjectPoolConfig<>();
        // Pool limits are copied only when pool settings exist, otherwise the commons-pool
        // defaults stay. maxWait is converted to milliseconds, so a 2-second wait becomes 2000.
        if (properties.getLettuce() != null && properties.getLettuce().getPool() != null) {
            poolConfig.setMaxIdle(properties.getLettuce().getPool().getMaxIdle());
            poolConfig.setMinIdle(properties.getLettuce().getPool().getMinIdle());
            poolConfig.setMaxTotal(properties.getLettuce().getPool().getMaxActive());
            poolConfig.setMaxWaitMillis(properties.getLettuce().getPool().getMaxWait().toMillis());
        }
        // 单机redis
        LettucePoolingClientConfiguration.LettucePoolingClientConfigurationBuilder builder = LettucePoolingClientConfiguration.builder()
                .commandTimeout(properties.getTimeout());
        builder.shutdownTimeout(properties.getLettuce().getShutdownTimeout());
        builder.poolConfig(poolConfig);
        LettuceClientConfiguration clientConfiguration = builder.build();
        // Only a single standalone server is addressed, using host, port, database index and
        // password from the alias settings.
        RedisStandaloneConfiguration standaloneConfiguration = new RedisStandaloneConfiguration(properties.getHost(), properties.getPort());
        standaloneConfiguration.setDatabase(properties.getDatabase());
        standaloneConfiguration.setPassword(RedisPassword.of(properties.getPassword()));
        LettuceConnectionFactory factory = new LettuceConnectionFactory(standaloneConfiguration, clientConfiguration);
        // 非默认实例需要手动初始化
        if (!"default".equals(alias)) {
            // The default instance is returned from a @Bean method, so the container initializes
            // and closes it. Instances of other aliases are only passed to registerSingleton, so
            // they are started here and closed when the context is destroyed.
            factory.afterPropertiesSet();
            this.beanFactory.registerDisposableBean(alias + "RedisConnectionFactory", factory);
        }
        return factory;
    }

    /**
     * 创建RedisTemplate
     *
     * @param alias,  属性别名
     * @param factory , 连接工厂类
     * @return RedisTemplate
     */
    private RedisTemplate<Object, Object> buildRedisTemplate(String alias, RedisConnectionFactory factory) {
        // Keys, values, hash keys and hash values all pass through fastjson as Object. A key
        // written here is therefore stored in its JSON form and does not match the same text
        // written through the string template of the same alias.
        RedisTemplate<Object, Object> template = new RedisTemplate<>();
        //使用fastjson序列化
        template.setConnectionFactory(factory);
        template.setKeySerializer(new FastJsonRedisSerializer<>(Object.class));
        template.setValueSerializer(new FastJsonRedisSerializer<>(Object.class));

        // hash的key也采用fastjson的序列化方式
        template.setHashKeySerializer(new FastJsonRedisSerializer<>(Object.class));
        // hash的value序列化方式采用fastjson
        template.setHashValueSerializer(new FastJsonRedisSerializer<>(Object.class));
        // 非默认实例需要手动初始化
        if (!"default".equals(alias)) {
            // The "default" template is initialized by the container through redisTemplate(), so
            // it is skipped here.
            template.afterPropertiesSet();
        }
        return template;
    }

    /**
     * 创建StringRedisTemplate
     *
     * @param factory , 连接工厂类
     * @return StringRedisTemplate
     */
    private StringRedisTemplate buildStringRedisTemplate(RedisConnectionFactory factory) {
        StringRedisTemplate template = new StringRedisTemplate();
        template.setConnectionFactory(factory);
        template.setKeySerializer(new StringRedisSerializer());
        template.setValueSerializer(new StringRedisSerializer());
        template.setHashKeySerializer(new StringRedisSerializer());
        template.setHashValueSerializer(new StringRedisSerializer());
        // Called for every alias, "default" included, unlike in buildRedisTemplate.
        template.afterPropertiesSet();
        return template;
    }

    /**
     * 创建CacheManager
     *
     * @param factory  , 连接工厂类
     * @param  properties
     * @return CacheManager
     */
    private CacheManager buildCacheManager(RedisConnectionFactory factory, RedisProperties properties) {
        //使用fastjson序列化
        RedisSerializationContext.SerializationPair<Object> serializationPair = RedisSerializationContext.SerializationPair.fromSerializer(new FastJsonRedisSerializer<>(Object.class));
        // 生成一个默认配置，通过config对象即可对缓存进行自定义配置
        RedisCacheConfiguration redisCacheConfiguration =   RedisCacheConfiguration.defaultCacheConfig()
                .entryTtl(Duration.ofSeconds(properties.getCacheSeconds()))
                .serializeValuesWith(serializationPair);
        // Entries live for the alias's cacheSeconds: 600 gives ten-minute entries, and 0 gives a
        // zero Duration, which Spring Data Redis treats as no expiry. Keys keep the default
        // configuration's string serializer, values use fastjson, and the non-locking writer sends
        // commands without taking a cache lock.
        return RedisCacheManager.builder(RedisCacheWriter.nonLockingRedisCacheWriter(factory))
                .cacheDefaults(redisCacheConfiguration).build();
    }

}
