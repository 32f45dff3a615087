/*
 * A checked exception for web requests that may carry the lower-level failure as its cause.
 */
package com.garridex.webrequest;

/**
 * A web request that could not be made or whose answer could not be read.
 */
public class RequestException extends Exception {

    private static final long serialVersionUID = 1L;

    public RequestException(String message) {
        super(message);
    }

    public RequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
