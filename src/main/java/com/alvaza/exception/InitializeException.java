/*
 * Checked exception for a failed SDK setup; it carries a message, a cause, or both, and adds no
 * fields.
 */
package com.alvaza.exception;

/**
 * SDK初始化失败
 */
public class InitializeException extends Exception {

    public InitializeException(String message) {
        super(message);
    }

    public InitializeException(String message, Throwable cause) {
        super(message, cause);
    }

    public InitializeException(Throwable cause) {
        super(cause);
    }
}
