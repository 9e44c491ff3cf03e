/*
 * Remote exception that carries an integer result code with its message; the code is -1 unless a
 * constructor supplies another.
 */
package com.alvaza.recorder;

import android.os.RemoteException;

/**
 * 录制中的异常，会携带错误码
 */
public class RecorderStateException extends RemoteException {

    public int getResult() {
        return result;
    }

    private int result = -1;

    /**
     * Copies the message and cause; the result code is kept only when the wrapped exception is
     * itself a RecorderStateException.
     */
    public RecorderStateException(RemoteException ex) {
        super(ex.getMessage());
        initCause(ex.getCause());

        if (ex instanceof RecorderStateException) {
            result = ((RecorderStateException) ex).getResult();
        }
    }

    public RecorderStateException(int result, String message, Throwable cause) {
        super(message);
        this.result = result;
        initCause(cause);
    }

    public RecorderStateException(int result, String message) {
        this(result, message, null);
    }

    public RecorderStateException(String message) {
        this(-1, message, null);
    }
}
