package com.ericsson.cms.prepack.common.util;

/**
 * Stand-in for the host's loading exception, which no registry serves.
 */
public class ObjectLoadingException extends Exception {

    private static final long serialVersionUID = 1L;

    public ObjectLoadingException(String message, Throwable cause) {
        super(message, cause);
    }
}
