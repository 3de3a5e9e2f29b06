/*
 * Runs outlier detection on a time series by handing the data and RPCAParameters to a new
 * OutlierDetector; both executeAlgorithm overloads do the same work, and the pre-execution hook
 * does nothing.
 */
package com.norvatia.ml.algo.anomalydetection.rpca;

import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;

public final class RPCAExecutor extends Executor {

	/**
	 * A new detector is built on every call, so no detector state carries over between calls.
	 */
	public QueryResponse executeAlgorithm(TimeSeriesData data, RPCAParameters parameters) throws MLException {

		return new OutlierDetector().detectOutlier(data, parameters);

	}

	/**
	 * The casts throw ClassCastException unless the caller passes TimeSeriesData and
	 * RPCAParameters, and modelType is ignored.
	 */
	@Override
	protected QueryResponse executeAlgorithm(Data data, AlgorithmParameters algorithmParameters,
			String modelType) throws MLException {

		return new OutlierDetector().detectOutlier((TimeSeriesData) data, (RPCAParameters) algorithmParameters);
	}

	@Override
	protected void preExecutorProcess(Data data, AlgorithmParameters algorithmParameters, String modelType)
			throws MLException {

		// nothing to do here!
	}

}
