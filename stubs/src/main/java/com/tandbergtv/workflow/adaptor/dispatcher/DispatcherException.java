package com.tandbergtv.workflow.adaptor.dispatcher;

/**
 * Stand-in for the workflow engine's dispatcher exception, which no registry serves.
 */
public class DispatcherException extends Exception {

    private static final long serialVersionUID = 1L;

    public DispatcherException(String message, Throwable cause) {
        super(message, cause);
    }
}
