/*
 * Carries a StatusCode and an optional detail string beside the usual message and cause; both
 * shorter constructors delegate to the four-argument one and leave detail null.
 */
package com.norvatia.ml.wrapper.exception;

/**
 * Failure of an ML request, carrying the status a caller answers with.
 */
public class MLException extends Exception {

    private static final long serialVersionUID = 1L;

    private final StatusCode statusCode;
    private final String detail;

    public MLException(StatusCode statusCode, String message, String detail, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
        this.detail = detail;
    }

    public MLException(StatusCode statusCode, String message, Throwable cause) {
        this(statusCode, message, null, cause);
    }

    /**
     * With no status given, the failure counts as INTERNAL_SERVER_ERROR, so a BAD_REQUEST must be
     * passed through a constructor that takes a StatusCode.
     */
    public MLException(String message, Throwable cause) {
        this(StatusCode.INTERNAL_SERVER_ERROR, message, null, cause);
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public String getDetail() {
        return detail;
    }
}
