/*
 * Unchecked exception for reflection failures. Its four constructors pass straight to
 * RuntimeException, so callers need not declare it.
 */
package com.pelraren.base.joor;

public class ReflectException extends RuntimeException {
    private static final long serialVersionUID = -6213149635297151442L;

    public ReflectException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReflectException(String message) {
        super(message);
    }

    public ReflectException() {
    }

    public ReflectException(Throwable cause) {
        super(cause);
    }
}
