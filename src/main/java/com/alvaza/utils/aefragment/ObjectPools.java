package com.alvaza.utils.aefragment;

/**
 * Small object pools for reusing short-lived helpers.
 */
final class ObjectPools {

    private ObjectPools() {
    }

    /**
     * A bounded stack of released instances, safe to share between threads. acquire gives the
     * last released instance, or null when the pool is empty; release refuses an instance that is
     * already pooled or when the pool is full.
     */
    static class SynchronizedPool<T> {
        private final Object[] pool;

        private int poolSize;

        SynchronizedPool(int maxPoolSize) {
            if (maxPoolSize <= 0) {
                throw new IllegalArgumentException("The max pool size must be > 0");
            }
            pool = new Object[maxPoolSize];
        }

        @SuppressWarnings("unchecked")
        synchronized T acquire() {
            if (poolSize > 0) {
                final int lastPooledIndex = poolSize - 1;
                T instance = (T) pool[lastPooledIndex];
                pool[lastPooledIndex] = null;
                poolSize--;
                return instance;
            }
            return null;
        }

        synchronized boolean release(T instance) {
            for (int i = 0; i < poolSize; i++) {
                if (pool[i] == instance) {
                    return false;
                }
            }
            if (poolSize < pool.length) {
                pool[poolSize] = instance;
                poolSize++;
                return true;
            }
            return false;
        }
    }
}
