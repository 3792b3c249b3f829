package com.af.v4.system.common.redis;

import com.af.v4.system.common.redis.utils.DistributedLockUtil;

import java.time.Duration;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.redisson.api.RBatch;
import org.redisson.api.RBlockingQueue;
import org.redisson.api.RBucket;
import org.redisson.api.RKeys;
import org.redisson.api.RMap;
import org.redisson.api.RScript;
import org.redisson.api.RTopic;
import org.redisson.api.RedissonClient;
import org.redisson.api.options.KeysScanOptions;
import org.redisson.client.codec.StringCodec;
import org.redisson.codec.JsonJacksonCodec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Redis服务类
 * 提供Redis操作和分布式锁功能
 *
 */
@Component
public class RedisService {
    private static final Logger LOGGER = LoggerFactory.getLogger(RedisService.class);

    private final RedissonClient redissonClient;
    private final DistributedLockUtil distributedLockUtil;

    public RedisService(RedissonClient redissonClient, DistributedLockUtil distributedLockUtil) {
        this.redissonClient = redissonClient;
        this.distributedLockUtil = distributedLockUtil;
    }

    // ==================== Redis基础操作方法 ====================

    /**
     * 设置永不过期的缓存值
     *
     * @param key   缓存键
     * @param value 缓存值
     * @param <T>   值类型
     */
    public <T> void set(String key, T value) {
        set(key, value, -1);
    }

    /**
     * 设置缓存值，JSONObject/JSONArray 以字符串形式存储
     *
     * @param key        缓存键
     * @param value      缓存值
     * @param timeoutSec 超时时间(秒)，不大于0时永不过期
     * @param <T>        值类型
     */
    public <T> void set(String key, T value, Object timeoutSec) {
        // JSONObject and JSONArray are stored as their toString() text; get() turns text with
        // matching braces or brackets back into the same type, so stored JSON round-trips.
        T realValue = value;
        if (value instanceof JSONObject || value instanceof JSONArray) {
            if (value.toString() != null) {
                realValue = (T) value.toString();
            }
        }
        // timeoutSec may be any object whose toString() parses as a long, such as 30 or "30"; null
        // throws NullPointerException and non-numeric text throws NumberFormatException before
        // anything is written.
        long timeoutSecValue = Long.parseLong(timeoutSec.toString());
        // Buckets use JsonJacksonCodec here and in get, hasKey and delete; reading a key written
        // with another codec may fail to decode.
        RBucket<T> rBucket = redissonClient.getBucket(key, JsonJacksonCodec.INSTANCE);
        // Zero or a negative value writes the bucket with no TTL, which also replaces any TTL the
        // key had.
        if (timeoutSecValue > 0) {
            rBucket.set(realValue, Duration.ofSeconds(timeoutSecValue));
        } else {
            rBucket.set(realValue);
        }
    }

    /**
     * 设置哈希表值
     *
     * @param hashKey 哈希表键
     * @param value   哈希表Map
     * @param <T>     值类型
     */
    public <T> void setHash(String hashKey, Map<String, T> value) {
        setHash(hashKey, value, -1);
    }

    /**
     * 设置哈希表值
     *
     * @param hashKey    哈希表键
     * @param value      哈希表Map
     * @param timeoutSec 超时时间
     * @param <T>        值类型
     */
    public <T> void setHash(String hashKey, Map<String, T> value, Object timeoutSec) {
        long timeoutSecValue = Long.parseLong(timeoutSec.toString());
        // The map uses the client's default codec, not JsonJacksonCodec, so hash values and bucket
        // values are encoded differently.
        RMap<String, T> rMap = redissonClient.getMap(hashKey);
        // putAll merges into an existing hash and leaves fields absent from value in place; the
        // expiry is set afterwards as a separate call, so the hash briefly exists without a TTL.
        rMap.putAll(value);
        if (timeoutSecValue > 0) {
            rMap.expire(Duration.ofSeconds(timeoutSecValue));
        }
    }

    /**
     * 获取哈希表所有值
     *
     * @param hashKey 哈希表键
     * @return 哈希表所有值的 JSONObject
     */
    public JSONObject getHash(String hashKey) {
        // Every field is loaded into the JSONObject at once, so a large hash is fully read into
        // memory.
        return new JSONObject(redissonClient.getMap(hashKey));
    }

    /**
     * 获取哈希表值
     *
     * @param hashKey 哈希表键
     * @param key     哈希表字段
     * @param <T>     值类型
     * @return 哈希表字段对应值
     */
    public <T> T getHash(String hashKey, String key) {
        RMap<String, T> map = redissonClient.getMap(hashKey);
        return map.get(key);
    }

    /**
     * 向哈希表添加单个字段
     *
     * @param hashKey 哈希表键
     * @param key     哈希表字段
     * @param value   字段值
     * @param <T>     值类型
     */
    public <T> void setHashKey(String hashKey, String key, T value) {
        RMap<String, T> map = redissonClient.getMap(hashKey);
        map.put(key, value);
    }

    /**
     * 删除哈希表指定字段
     *
     * @param hashKey 哈希表键
     * @param key     哈希表字段
     */
    public void deleteHashKey(String hashKey, String key) {
        redissonClient.getMap(hashKey).remove(key);
    }

    /**
     * 判断哈希表指定字段是否存在
     *
     * @param hashKey 哈希表键
     * @param key     哈希表字段
     * @return true:存在 false:不存在
     */
    public Boolean hasHashKey(String hashKey, String key) {
        return redissonClient.getMap(hashKey).containsKey(key);
    }

    // ==================== 锁操作方法 ====================

    /**
     * 执行需要加锁的操作
     *
     * @param key       锁的唯一标识
     * @param leaseTime 锁的持有时间(秒)
     * @param supplier  实际业务逻辑
     * @param <T>       返回值类型
     * @return 业务逻辑执行结果
     */
    public <T> T syncLock(String key, Integer leaseTime, Supplier<T> supplier) {
        return distributedLockUtil.syncLock(key, leaseTime, supplier);
    }

    public <T> T syncLock(String key, Supplier<T> supplier) {
        return distributedLockUtil.syncLock(key, supplier);
    }

    public <T> T lock(String key, Integer waitTime, Integer leaseTime, Supplier<T> supplier) {
        return distributedLockUtil.lock(key, waitTime, leaseTime, supplier);
    }

    public <T> T lock(String key, Supplier<T> supplier) {
        return distributedLockUtil.lock(key, supplier);
    }

    /**
     * 执行需要加锁的操作
     *
     * @param key       锁的唯一标识
     * @param waitTime  等待获取锁的最大时间(秒)
     * @param leaseTime 锁的持有时间(秒)
     * @param runnable  实际业务逻辑
     */
    public void lock(String key, Integer waitTime, Integer leaseTime, Runnable runnable) {
        // The Runnable is wrapped as a Supplier that returns null, so it gets the same timeout and
        // interrupt handling.
        lock(key, waitTime, leaseTime, () -> {
            runnable.run();
            return null;
        });
    }

    /**
     * 执行需要加锁的操作
     *
     * @param key      锁的唯一标识
     * @param runnable 实际业务逻辑
     */
    public void lock(String key, Runnable runnable) {
        lock(key, () -> {
            runnable.run();
            return null;
        });
    }

    // ==================== 扩展Redis操作方法 ====================

    public <T> T get(String key) {
        RBucket<T> bucket = redissonClient.getBucket(key, JsonJacksonCodec.INSTANCE);
        // Returns null when the key is missing.
        T result = bucket.get();
        // Only strings that begin and end with matching braces or brackets are parsed; a plain
        // string such as "{abc}" fails in the JSONObject constructor instead of coming back as
        // text.
        if (result instanceof String resultStr) {
            if (resultStr.startsWith("{") && resultStr.endsWith("}")) {
                result = (T) new JSONObject(resultStr);
            } else if (resultStr.startsWith("[") && resultStr.endsWith("]")) {
                result = (T) new JSONArray(resultStr);
            }
        }
        return result;
    }

    /**
     * 判断key是否存在
     */
    public boolean hasKey(String key) {
        return redissonClient.getBucket(key, JsonJacksonCodec.INSTANCE).isExists();
    }

    /**
     * 删除指定key
     */
    public void delete(String key) {
        redissonClient.getBucket(key, JsonJacksonCodec.INSTANCE).delete();
    }

    /**
     * 批量删除key
     *
     * @param keys 要删除的键
     */
    public <T> void deleteList(Iterator<T> keys) {
        // All deletes are queued in one batch and sent only on execute; an empty iterator still
        // executes an empty batch.
        RBatch batch = redissonClient.createBatch();
        while (keys.hasNext()) {
            // Each key is taken from toString(), so non-string elements such as numbers become
            // their text form; a null element throws.
            batch.getBucket(keys.next().toString()).deleteAsync();
        }
        batch.execute();
    }

    public void deleteList(JSONArray keys) {
        deleteList(keys.iterator());
    }

    /**
     * 获取匹配指定pattern的key
     */
    public Iterator<String> getKeys(String pattern) {
        RKeys keys = redissonClient.getKeys();
        // Keys are read lazily through SCAN while iterating, so keys added or removed during the
        // iteration may or may not show up.
        return keys.getKeys(KeysScanOptions.defaults().pattern(pattern)).iterator();
    }

    /**
     * 删除匹配指定pattern的key，通过 SCAN 分批遍历并以 UNLINK 删除
     */
    public void deleteKeysByPatternSafely(String pattern) {
        // The script runs entirely on the server, so in a cluster it only covers the node that
        // runs it.
        final RScript script = redissonClient.getScript(StringCodec.INSTANCE);
        final String luaScript = """
                local cursor = '0' 
                local count = 0 
                repeat 
                    local result = redis.call('SCAN', cursor, 'MATCH', ARGV[1], 'COUNT', ARGV[2]) 
                    cursor = result[1] 
                    local keys = result[2] 
                    if #keys > 0 then 
                        redis.call('UNLINK', unpack(keys)) 
                        count = count + #keys 
                    end 
                until cursor == '0' 
                return count""";
        // ARGV[1] is the match pattern and ARGV[2] the SCAN COUNT hint of 1000; the loop continues
        // until the cursor comes back as '0'. UNLINK frees memory in the background. The number of
        // deleted keys the script returns is ignored.
        script.eval(RScript.Mode.READ_WRITE, luaScript, RScript.ReturnType.INTEGER, Collections.emptyList(),
                pattern,
                String.valueOf(1000));
    }

    // ==================== 其他服务获取方法 ====================

    /**
     * 获取Redisson主题
     *
     * @param topicName 主题名称
     * @return RTopic实例
     */
    public RTopic getTopic(String topicName) {
        return redissonClient.getTopic(topicName, JsonJacksonCodec.INSTANCE);
    }

    /**
     * 获取阻塞队列
     *
     * @param queueName 队列名称
     * @return RBlockingQueue实例
     */
    public RBlockingQueue<String> getBlockingQueue(String queueName) {
        return redissonClient.getBlockingQueue(queueName);
    }
}
