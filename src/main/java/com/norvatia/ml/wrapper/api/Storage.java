package com.norvatia.ml.wrapper.api;

/**
 * Where a model is kept: REDIS keeps it in the Redis cluster, STRATUS keeps the zipped model
 * folder and its properties in the object store behind FileStorageHandler.
 */
public enum Storage {
    REDIS,
    STRATUS
}
