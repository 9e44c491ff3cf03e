/*
 * Unchecked, so callers need not declare it; it takes only a message.
 */
package com.alvaza.exception;

/**
 * 在主线程中获取截图
 */
public class SnapshotOnMainThreadException extends RuntimeException {

    public SnapshotOnMainThreadException(String message) {
        super(message);
    }
}
