/*
 * Unchecked exception used throughout the queue code for invalid arguments and state. isNull
 * throws it with the given message when the checked object is null.
 */
package com.obneria.xqueue.base;

public class XqueueException extends RuntimeException {

    public XqueueException() {
    }

    public XqueueException(String msg) {
        super(msg);
    }

    public XqueueException(Throwable cause) {
        super(cause);
    }

    public XqueueException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public static void isNull(final Object object, final String msg) {
        if (null == object) {
            throw new XqueueException(msg);
        }
    }
}
