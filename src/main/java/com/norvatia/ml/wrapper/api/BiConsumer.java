package com.norvatia.ml.wrapper.api;

import com.norvatia.ml.wrapper.exception.MLException;

/**
 * A two-argument consumer that may throw MLException, used by the parameter setter maps.
 */
@FunctionalInterface
public interface BiConsumer<T, U> {

    void accept(T t, U u) throws MLException;
}
