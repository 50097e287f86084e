package com.nortavio.core.base.lang;

/**
 * 功能描述： 分布式锁基类<br>
 */
public abstract class BaseDistributedLock {

    /**
     * 锁的key
     */
    protected String lockKey;

    /**
     * 是否已持有锁
     */
    protected boolean locked = false;

    /**
     * 获取锁
     *
     * @return true when the lock was acquired
     */
    public abstract boolean acquire();

    /**
     * 释放锁
     */
    public abstract void release();
}
