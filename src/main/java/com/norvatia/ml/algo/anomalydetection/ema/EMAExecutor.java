package com.norvatia.ml.algo.anomalydetection.ema;

import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;

/**
 * This concrete class extends from Executor abstract class, to provide implementation of the 
 * abstract methods of the parent. Thus, it implements both preExecutorProcess and executeAlgorithm 
 * methods necessary for the execution of the EMA algorithm.
 *
 */
public class EMAExecutor extends Executor {

	protected void preExecutorProcess(Data input, AlgorithmParameters algoParams, String modelType)
			throws MLException {
	}

	/**
	 * This method processes the data inputted to find the moving average for the EMA algorithm
	 * online
	 * @param input - TimeSeriesData object that holds the input data to be processed
	 * @param algoParams - The EMA algorithm parameters for the current execution of the algo
	 * @return QueryResponse - The query response object that holds the moving averages
	 * computed on the fly for the input points.
	 */
	public QueryResponse executeAlgorithm(TimeSeriesData input, EMAParameters algoParams) {
		//Create Exponential moving average class
		ExponentialMovingAverage ema = new ExponentialMovingAverage(algoParams.getNoOfPoints());
		//Get the moving average values on the fly for the input points
		double[] result = ema.getMovingAveragesOnTheFly(input.getDoubleList());
		// Only the per-point averages are returned. Nothing from this run is kept, so each call
		// starts a fresh average over the points it is given.
		QueryResult response = new QueryResult();
		response.setOnTheFlyResult(result);
		return response;
	}

	/**
	 * This method overrides the parent method and gets called from it. It casts the input to
	 * time series data and the parameters to the EMA specific algorithm parameter class, and
	 * returns the response of the on the fly EMA execution back to the parent.
	 */
	protected QueryResponse executeAlgorithm(Data input, AlgorithmParameters algoParams, String modelType)
			throws MLException {
		// The casts throw ClassCastException unless the input is a TimeSeriesData and the
		// parameters are EMAParameters. The model type is not used.
		return executeAlgorithm((TimeSeriesData) input, (EMAParameters) algoParams);
	}

}
