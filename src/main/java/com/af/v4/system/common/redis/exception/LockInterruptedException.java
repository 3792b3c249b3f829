/*
 * Thrown when a thread is interrupted while it waits for a lock.
 */
package com.af.v4.system.common.redis.exception;

/**
 * 等待分布式锁时线程被中断异常
 */
public class LockInterruptedException extends RuntimeException {

    public LockInterruptedException(String message, Throwable cause) {
        super(message, cause);
    }
}
