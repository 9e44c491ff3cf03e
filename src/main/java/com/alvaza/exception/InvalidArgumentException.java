/*
 * Checked exception for a rejected argument, built from a message with an optional cause.
 */
package com.alvaza.exception;

/**
 * 无效参数
 */
public class InvalidArgumentException extends Exception {

    public InvalidArgumentException(String message) {
        super(message);
    }

    public InvalidArgumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
