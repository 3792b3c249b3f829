/*
 * Runs a supplier while holding a Redisson lock named "LOCK-" plus the caller's key, then releases
 * it. Every public syncLock and lock overload funnels into executeWithLock. syncLock waits as long
 * as needed for the lock. lock waits up to waitTime seconds (default 5) and throws
 * LockTimeoutException if the lock is not obtained. The lease defaults to 20 seconds.
 */
package com.af.v4.system.common.redis.utils;

import com.af.v4.system.common.redis.exception.LockInterruptedException;
import com.af.v4.system.common.redis.exception.LockTimeoutException;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 分布式锁工具类（Redisson实现，无Spring AOP依赖）
 */
@Component
public class DistributedLockUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(DistributedLockUtil.class);
    /** 默认等待锁时间（秒） */
    private static final int DEFAULT_WAIT_TIME = 5;
    /** 默认锁持有时间（秒） */
    private static final int DEFAULT_LEASE_TIME = 20;
    private final RedissonClient redissonClient;

    public DistributedLockUtil(RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }

    /**
     * 通过分布式锁执行函数（阻塞模式）
     * @param key 锁标识
     * @param leaseTime 锁持有时间（秒）
     * @param supplier 业务逻辑（有返回值）
     */
    public <T> T syncLock(String key, Integer leaseTime, Supplier<T> supplier) {
        // waitTime is passed as null because the blocking branch never reads it.
        return executeWithLock(key, null, leaseTime, supplier, true);
    }

    /**
     * 通过分布式锁执行函数（非阻塞模式）
     * @param key 锁标识
     * @param waitTime 等待锁时间（秒）
     * @param leaseTime 锁持有时间（秒）
     * @param supplier 业务逻辑（有返回值）
     */
    public <T> T lock(String key, Integer waitTime, Integer leaseTime, Supplier<T> supplier) {
        return executeWithLock(key, waitTime, leaseTime, supplier, false);
    }

    // 便捷方法：使用默认参数
    public <T> T syncLock(String key, Supplier<T> supplier) {
        return syncLock(key, DEFAULT_LEASE_TIME, supplier);
    }

    public <T> T lock(String key, Supplier<T> supplier) {
        return lock(key, DEFAULT_WAIT_TIME, DEFAULT_LEASE_TIME, supplier);
    }

    private <T> T executeWithLock(String key, Integer waitTime, Integer leaseTime, Supplier<T> supplier, boolean isBlocking) {
        // For example, key order1 takes the lock LOCK-order1.
        RLock lock = redissonClient.getLock("LOCK-" + key);
        boolean isLock = false;

        try {
            if (isBlocking) {
                // Blocks until acquired; Redisson frees the lock after leaseTime seconds even if
                // the supplier is still running.
                lock.lock(leaseTime, TimeUnit.SECONDS);
                isLock = true;
            } else {
                // Returns false once waitTime seconds pass without the lock, which leads to the
                // timeout exception below.
                isLock = lock.tryLock(waitTime, leaseTime, TimeUnit.SECONDS);
            }

            if (!isLock) {
                LOGGER.warn("获取锁：{}超时，未能获取到锁", lock.getName());
                throw new LockTimeoutException("获取锁超时，未能获取到锁：" + key);
            }

            return supplier.get();
        } catch (InterruptedException e) {
            LOGGER.error("锁操作被中断：{}，原因：{}", lock.getName(), e.getMessage());
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            throw new LockInterruptedException("线程被中断", e);
        } finally {
            // If the lease expired during the supplier, the lock may no longer be ours, and
            // Redisson's unlock would throw IllegalMonitorStateException.
            if (isLock && lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }
}
