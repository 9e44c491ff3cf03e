/*
 * Checked exception for an invalid state; it takes only a message.
 */
package com.alvaza.exception;

/**
 * 无效状态
 */
public class InvalidStateException extends Exception {

    public InvalidStateException(String message) {
        super(message);
    }
}
