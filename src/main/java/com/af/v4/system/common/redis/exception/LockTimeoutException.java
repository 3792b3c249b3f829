/*
 * Thrown when a distributed lock cannot be acquired in time.
 */
package com.af.v4.system.common.redis.exception;

/**
 * 获取分布式锁超时异常
 */
public class LockTimeoutException extends RuntimeException {

    public LockTimeoutException(String message) {
        super(message);
    }
}
