package com.norvatia.ml.wrapper.exception;

/**
 * HTTP-like status of a failed ML request.
 */
public enum StatusCode {
    BAD_REQUEST,
    INTERNAL_SERVER_ERROR
}
