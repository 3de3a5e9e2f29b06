package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.Granularity;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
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

		// Each vector becomes a comma-separated row, read as the trainer reads its rows. The other
		// settings keep the defaults of MatrixSketchingParameters.
		List<String> rows = data.stream()
				.map(vector -> vector.stream().map(String::valueOf).collect(Collectors.joining(",")))
				.collect(Collectors.toList());
		return detect(rows, new MatrixSketchingParameters(), criterion, criterionValue, deepExplain, customSplit,
				attributeOrder == null ? new JSONArray() : attributeOrder);
	}

	@Override
	protected QueryResponse executeAlgorithm(Data data, AlgorithmParameters algorithmParameters, String modelType)
			throws MLException {

		// The casts throw ClassCastException unless the data is TimeSeriesData and the parameters
		// are MatrixSketchingParameters. modelType is not used.
		MatrixSketchingParameters parameters = (MatrixSketchingParameters) algorithmParameters;
		return detect(((TimeSeriesData) data).getList(), parameters, parameters.getCriterion(),
				parameters.getCriterionValue(), parameters.isDeepExplain(), parameters.isCustomSplit(),
				parameters.getAttributeOrder());
	}

	/**
	 * Sketches the rows as a STATIC model and runs detection on the same rows. Nothing is stored.
	 */
	private QueryResult detect(List<String> rows, MatrixSketchingParameters settings,
			StreamingAnomalyDetector.MatrixSketchingCriterion criterion, double criterionValue, boolean deepExplain,
			boolean customSplit, JSONArray attributeOrder) throws MLException {

		if (rows.size() < MIN_OBSERVATIONS) {
			throw new MLException(StatusCode.BAD_REQUEST, "Atleast " + MIN_OBSERVATIONS + " observations are required ! ", null);
		}
		RealMatrix transposedData = MatrixUtils.createRealMatrix(StreamingAnomalyDetector.getTransposedDataMatrix(rows));

		MatrixSketching matrixSketching = new MatrixSketching();
		// train scales its matrix in place, so it gets a copy and detect reads the raw values.
		matrixSketching.train(transposedData.copy(), settings.getSketchingAlgorithm(), deepExplain, customSplit,
				settings.getCDIdentificationWindow(), settings.getConceptDriftTolerance(), Granularity.STATIC,
				attributeOrder, settings.preScale());
		matrixSketching.detect(transposedData, criterion, criterionValue, null,
				StreamingAnomalyDetector.getCurrentTimeInstance(settings.getTimestamp(), settings.getTimeZoneId()),
				Granularity.STATIC, attributeOrder);

		return new QueryResult(matrixSketching.getSketch().getConceptDriftTracker().isDriftIdentified(),
				matrixSketching.getNormalIndices(), matrixSketching.getAnomalyIndices(),
				matrixSketching.getExplanation(), matrixSketching.getDeepExplanation());
	}

	/**
	 * Nothing runs before execution here; no input is checked.
	 */
	@Override
	protected void preExecutorProcess(Data data, AlgorithmParameters algorithmParameters, String modelType)
			throws MLException {
		
	}
	
}
