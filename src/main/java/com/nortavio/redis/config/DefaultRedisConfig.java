/*
 * Builds one set of Redis clients per named data source: the map bound from nortavio.redis.* holds
 * alias-to-properties entries, and an extra "default" entry is copied from the spring.redis
 * properties. At startup each entry is normalized, then turned into a pooled Lettuce connection
 * factory. A JSON-serializing RedisTemplate, a StringRedisTemplate and a RedisCacheManager are
 * then built on that factory. Each object is kept in a per-alias map and also registered in the
 * bean factory under an alias-prefixed name, so it can be reached through the getters or by
 * injection.
 */
package com.nortavio.redis.config;

import com.nortavio.core.util.AesUtil;
import com.nortavio.core.util.JsonUtil;
import com.nortavio.core.util.StringUtil;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cache.CacheManager;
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
import org.springframework.data.redis.serializer.Jackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializationContext;
import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * 封装Redis多数据源对外提供连接、缓存使用,默认数据源固定名default
 */
@EnableConfigurationProperties({RedisProperties.class})
@ConfigurationProperties(prefix = "nortavio.redis")
public class DefaultRedisConfig extends LinkedHashMap<String, RedisProperties> implements InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(DefaultRedisConfig.class);

    // Per-alias results, filled in one loop and keyed exactly like this map; they stay empty until
    // afterPropertiesSet has run.
    private Map<String, RedisConnectionFactory> redisConnectionFactory = new LinkedHashMap<>();
    private Map<String, RedisTemplate<Object, Object>> redisTemplate = new LinkedHashMap<>();
    private Map<String, StringRedisTemplate> stringRedisTemplate = new LinkedHashMap<>();
    private Map<String, CacheManager> cacheManager = new LinkedHashMap<>();

    // Bound from spring.redis; only its connection settings are copied into the "default" entry.
    @Resource
    private RedisProperties basicProperties;

    // Receives the built objects as singletons and holds their destroy callbacks.
    @Resource
    private DefaultListableBeanFactory defaultListableBeanFactory;

    // Runs after nortavio.redis.* is bound into this map. Each alias yields four singletons named
    // alias plus suffix; for example "order" gives "orderRedisTemplate" and "orderCacheManager". A
    // name already present makes registration throw.
    @Override
    public void afterPropertiesSet() throws Exception {
        // Must run before the loop so "default" is built like any other alias; as a new key it is
        // appended, so it is built after every configured alias.
        registerDefault();

        // A failure for any alias, such as a password that cannot be decrypted, propagates out and
        // stops startup, leaving aliases built before it already registered.
        entrySet().forEach(entry -> {
            RedisProperties properties = afterPropertiesSet(entry.getValue());

            // connectionFactory
            RedisConnectionFactory connectionFactory = buildConnectionFactory(entry.getKey(), properties);
            this.redisConnectionFactory.put(entry.getKey(), connectionFactory);
            defaultListableBeanFactory.registerSingleton(entry.getKey() + "RedisConnectionFactory", connectionFactory);
            log.debug(" init {} redisConnectionFactory success", entry.getKey());

            // redisTemplate
            RedisTemplate<Object, Object> redisTemplate = buildRedisTemplate(connectionFactory);
            this.redisTemplate.put(entry.getKey(), redisTemplate);
            defaultListableBeanFactory.registerSingleton(entry.getKey() + "RedisTemplate", redisTemplate);
            log.debug(" init {} redisTemplate success", entry.getKey());

            // stringRedisTemplate
            StringRedisTemplate stringRedisTemplate = buildStringRedisTemplate(connectionFactory);
            this.stringRedisTemplate.put(entry.getKey(), stringRedisTemplate);
            defaultListableBeanFactory.registerSingleton(entry.getKey() + "StringRedisTemplate", stringRedisTemplate);
            log.debug(" init {} stringRedisTemplate success", entry.getKey());

            // cacheManager
            CacheManager cacheManager = buildCacheManager(connectionFactory, properties);
            this.cacheManager.put(entry.getKey(), cacheManager);
            defaultListableBeanFactory.registerSingleton(entry.getKey() + "CacheManager", cacheManager);
            log.debug(" init {} cacheManager success", entry.getKey());
        });
    }

    /**
     * 注册默认
     */
    private void registerDefault() {
        // A fresh instance, so key, pwdEncrypted and cacheSeconds keep their defaults: the default
        // alias skips decryption and caches entries for 60 seconds.
        RedisProperties properties = new RedisProperties();
        properties.setHost(basicProperties.getHost());
        properties.setPort(basicProperties.getPort());
        properties.setPassword(basicProperties.getPassword());
        properties.setDatabase(basicProperties.getDatabase());
        // Null timeout, cluster and sentinel are not copied; the new instance keeps its own
        // values, and the normalizing step fills them if they are null.
        if (basicProperties.getTimeout() != null) {
            properties.setTimeout(basicProperties.getTimeout());
        }
        if (basicProperties.getCluster() != null) {
            properties.setCluster(basicProperties.getCluster());
        }
        if (basicProperties.getSentinel() != null) {
            properties.setSentinel(basicProperties.getSentinel());
        }
        // If nortavio.redis also defines an alias "default", this replaces that value, but the
        // LinkedHashMap keeps its original position.
        put("default", properties);
    }

    /**
     * 检查相关属性
     */
    private RedisProperties afterPropertiesSet(RedisProperties properties) {
        // Decrypts only when a password is present and flagged as encrypted, using this entry's
        // own key with AES in ECB mode and PKCS7 padding; the plain text overwrites the stored
        // value, so this step must run only once per object.
        if (StringUtil.isNotBlank(properties.getPassword()) && properties.isPwdEncrypted()) {
            try {
                properties.setPassword(AesUtil.decryptByEcbPkcs7(properties.getPassword(), properties.getKey()));
            } catch (Exception e) {
                throw new RuntimeException("Redis密码[" + properties.getPassword() + "]解密失败", e);
            }
        }

        // Empty objects replace null sentinel and cluster settings, so the returned properties
        // never carry null for them.
        if (properties.getSentinel() == null) {
            properties.setSentinel(new org.springframework.boot.autoconfigure.data.redis.RedisProperties.Sentinel());
        }
        if (properties.getCluster() == null) {
            properties.setCluster(new org.springframework.boot.autoconfigure.data.redis.RedisProperties.Cluster());
        }
        // 10000 ms, a 10-second command timeout when none is configured.
        if (properties.getTimeout() == null) {
            properties.setTimeout(Duration.ofMillis(10000));
        }

        return properties;
    }

    /**
     * 构建RedisConnectionFactory
     */
    private RedisConnectionFactory buildConnectionFactory(String alias, RedisProperties properties) {
        GenericObjectPoolConfig config = new GenericObjectPoolConfig();
        if (properties.getLettuce() != null && properties.getLettuce().getPool() != null) {
            config.setMaxIdle(properties.getLettuce().getPool().getMaxIdle());
            config.setMinIdle(properties.getLettuce().getPool().getMinIdle());
            // maxActive maps to commons-pool2's maxTotal; max-active 8 allows at most 8 pooled
            // connections. Without a configured pool, commons-pool2 defaults apply.
            config.setMaxTotal(properties.getLettuce().getPool().getMaxActive());
            config.setMaxWaitMillis(properties.getLettuce().getPool().getMaxWait().toMillis());
        }

        LettucePoolingClientConfiguration.LettucePoolingClientConfigurationBuilder builder = LettucePoolingClientConfiguration.builder().commandTimeout(properties.getTimeout());
        builder.shutdownTimeout(properties.getLettuce().getShutdownTimeout());
        builder.poolConfig(config);
        LettuceClientConfiguration clientConfiguration = builder.build();
        // Builds a standalone connection: host, port, database index and password are read here.
        RedisStandaloneConfiguration redisStandaloneConfiguration = new RedisStandaloneConfiguration(properties.getHost(), properties.getPort());
        redisStandaloneConfiguration.setDatabase(properties.getDatabase());
        redisStandaloneConfiguration.setPassword(RedisPassword.of(properties.getPassword()));
        LettuceConnectionFactory lettuceConnectionFactory = new LettuceConnectionFactory(redisStandaloneConfiguration, clientConfiguration);
        // Every factory, the default one too, is only registered as a singleton, so it is started
        // here and closed when the context is destroyed.
        lettuceConnectionFactory.afterPropertiesSet();
        // Ties the factory's destroy() to the alias-prefixed singleton name that the caller
        // registers next.
        defaultListableBeanFactory.registerDisposableBean(alias + "RedisConnectionFactory", lettuceConnectionFactory);
        return lettuceConnectionFactory;
    }

    /**
     * 构建RedisTemplate
     */
    private RedisTemplate<Object, Object> buildRedisTemplate(RedisConnectionFactory connectionFactory) {
        RedisTemplate<Object, Object> redisTemplate = new RedisTemplate<>();
        redisTemplate.setConnectionFactory(connectionFactory);
        // Keys and values are written as JSON through the shared mapper, so a String key a is
        // stored with its quotes as "a"; hash keys and values fall back to the template's default
        // serializer.
        redisTemplate.setKeySerializer(objectRedisSerializer());
        redisTemplate.setValueSerializer(objectRedisSerializer());
        // Needed because the template is not container-managed: this fills unset serializers and
        // marks it initialized, without which its operations refuse to run.
        redisTemplate.afterPropertiesSet();
        return redisTemplate;
    }

    /**
     * 构建StringRedisTemplate
     */
    private StringRedisTemplate buildStringRedisTemplate(RedisConnectionFactory connectionFactory) {
        // The no-argument constructor already sets String serializers; afterPropertiesSet is still
        // required before use.
        StringRedisTemplate stringRedisTemplate = new StringRedisTemplate();
        stringRedisTemplate.setConnectionFactory(connectionFactory);
        stringRedisTemplate.afterPropertiesSet();
        return stringRedisTemplate;
    }

    /**
     * 构建CacheManager
     */
    private CacheManager buildCacheManager(RedisConnectionFactory connectionFactory, RedisProperties properties) {
        // Cache values use JSON, while cache keys keep defaultCacheConfig's String serialization
        // with the cache name as prefix.
        RedisSerializationContext.SerializationPair serializationPair = RedisSerializationContext.SerializationPair.fromSerializer(objectRedisSerializer());
        // With cacheSeconds 60 each entry expires 60 s after being written; 0 gives Duration.ZERO,
        // which Spring Data Redis treats as no expiry.
        RedisCacheConfiguration redisCacheConfiguration = RedisCacheConfiguration.defaultCacheConfig()
                .entryTtl(Duration.ofSeconds(properties.getCacheSeconds()))
                .serializeValuesWith(serializationPair);
        return RedisCacheManager.builder(RedisCacheWriter.nonLockingRedisCacheWriter(connectionFactory)).cacheDefaults(redisCacheConfiguration).build();
    }

    /**
     * 构建RedisSerializer
     */
    private RedisSerializer<Object> objectRedisSerializer() {
        // Creates a new serializer on each call; all of them share JsonUtil's mapper, whose
        // settings decide how objects are written and read.
        Jackson2JsonRedisSerializer serializer = new Jackson2JsonRedisSerializer(Object.class);
        serializer.setObjectMapper(JsonUtil.mapper());
        return serializer;
    }

    // Returns the live internal map, not a copy, so changes made by callers affect every later
    // lookup.
    public Map<String, RedisConnectionFactory> getRedisConnectionFactory() {
        return redisConnectionFactory;
    }

    // Returns null for an alias that was not configured; "default" is present once startup has
    // finished.
    public RedisConnectionFactory getRedisConnectionFactory(String alias) {
        return redisConnectionFactory.get(alias);
    }

    public Map<String, RedisTemplate<Object, Object>> getRedisTemplate() {
        return redisTemplate;
    }

    public RedisTemplate<Object, Object> getRedisTemplate(String alias) {
        return redisTemplate.get(alias);
    }

    public Map<String, StringRedisTemplate> getStringRedisTemplate() {
        return stringRedisTemplate;
    }

    public StringRedisTemplate getStringRedisTemplate(String alias) {
        return stringRedisTemplate.get(alias);
    }

    public Map<String, CacheManager> getCacheManager() {
        return cacheManager;
    }

    // Each alias has its own cache manager, so one cache name used under two aliases goes through
    // two different connection factories.
    public CacheManager getCacheManager(String alias) {
        return cacheManager.get(alias);
    }
}
