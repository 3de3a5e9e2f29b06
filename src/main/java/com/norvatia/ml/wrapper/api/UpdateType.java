package com.norvatia.ml.wrapper.api;

/**
 * How an update changes a stored model.
 */
public enum UpdateType {
    APPEND
}
