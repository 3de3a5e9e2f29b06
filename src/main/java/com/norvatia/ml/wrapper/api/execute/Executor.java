/*
 * Runs an algorithm directly on request data, with no stored model: execute calls the subclass's
 * preExecutorProcess and then its executeAlgorithm with the same data, parameters and model type,
 * and returns the latter's response.
 */
package com.norvatia.ml.wrapper.api.execute;

import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;

/**
 * Runs an algorithm on the data it is given, with no stored model.
 */
public abstract class Executor {

    public QueryResponse execute(Data data, AlgorithmParameters algorithmParameters, String modelType) throws MLException {
        // Preparation must come first; if it throws an MLException, executeAlgorithm never runs
        // and the exception reaches the caller.
        preExecutorProcess(data, algorithmParameters, modelType);
        return executeAlgorithm(data, algorithmParameters, modelType);
    }

    protected abstract void preExecutorProcess(Data data, AlgorithmParameters algorithmParameters, String modelType)
            throws MLException;

    protected abstract QueryResponse executeAlgorithm(Data data, AlgorithmParameters algorithmParameters, String modelType)
            throws MLException;
}
