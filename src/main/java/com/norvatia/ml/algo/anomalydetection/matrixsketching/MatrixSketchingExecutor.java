package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.List;

import org.json.JSONArray;

public class MatrixSketchingExecutor extends Executor {

	private static final int MIN_OBSERVATIONS = 7;

	/**
	 * Batch Executor method which find out whether the query vectors are anomalies
	 * or not.
	 * 
	 * @param data
	 *            - Query timeSeries to find anomalies in
	 * 
	 * @param criterion
	 *            - Criterion to be used to decide anomaly
	 * 
	 * @param criterionValue
	 *            - Value corresponding to the given criterion
	 * 
	 * @param deepExplain
	 *            - to decide on a deep explain
	 * 
	 * @param customSplit
	 *            - flag for a custom split
	 * 
	 * @param attributeOrder
	 *            - order of the attributes in the data
	 */
	public QueryResult executeAlgorithm(List<List<Double>> data, StreamingAnomalyDetector.MatrixSketchingCriterion criterion,
			double criterionValue, boolean deepExplain, boolean customSplit, JSONArray attributeOrder)
			throws MLException {

		// This returns null for every input, so callers must check the result before use.
		return null;
	}

	@Override
	protected QueryResponse executeAlgorithm(Data data, AlgorithmParameters algorithmParameters, String modelType)
			throws MLException {

		// This override also always returns null.
		return null;
	}

	/**
	 * Nothing runs before execution here; no input is checked.
	 */
	@Override
	protected void preExecutorProcess(Data data, AlgorithmParameters algorithmParameters, String modelType)
			throws MLException {
		
	}
	
}
