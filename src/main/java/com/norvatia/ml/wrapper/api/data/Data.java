package com.norvatia.ml.wrapper.api.data;

/**
 * Input of a train, query or execute call.
 */
public interface Data {
}
