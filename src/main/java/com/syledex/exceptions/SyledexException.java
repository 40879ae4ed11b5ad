/*
 * Unchecked exception whose three constructors pass a message, a cause, or both straight to
 * RuntimeException.
 */
package com.syledex.exceptions;

public class SyledexException extends RuntimeException {
    public SyledexException(String message) {
        super(message);
    }

    public SyledexException(String message, Throwable cause) {
        super(message, cause);
    }

    public SyledexException(Throwable cause) {
        super(cause);
    }
}
