/*
 * Scores new values against a stored derived-quantities model and returns the values the sketch
 * flags. queryModel loads the model by tag and model ID. For each key in the query JSON it
 * recomputes that series' mean and standard deviation with the new value and runs sketch detection
 * on that two-element column. It then either reports the value as an outlier or keeps the updated
 * statistics. The sketch and statistics are written back to the same hash field, so each query
 * changes the model that later queries see.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching.derivedquantities;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketching;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketchingParameters;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector;
import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.util.KryoWrapper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.math3.linear.MatrixUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MsOnDqQuery extends Query {

	@Override
	protected QueryResponse queryModel(QueryParameters queryParameters, AlgorithmParameters algorithmParameters, Storage storage) throws MLException {

		if (!storage.equals(Storage.REDIS))
			throw new MLException(StatusCode.BAD_REQUEST, "Currently supporting REDIS storage only !", null);

		MatrixSketchingParameters matrixSketchingParameters = (MatrixSketchingParameters) algorithmParameters;

		String modelId = queryParameters.getModelKey().getModelId();
		long tag = matrixSketchingParameters.getTag();
		// Fails with BAD_REQUEST when nothing was stored under this tag and model ID.
		MsOnDqModel dQModel = pullFromRedis(modelId, tag);

		MatrixSketching matrixSketching = new MatrixSketching(); // TODO:Refactor
		// detect runs against the sketch placed here, which is the one loaded from the stored
		// model.
		matrixSketching.setSketch(dQModel.getSketch());

		TimeSeriesData tsData = (TimeSeriesData) queryParameters.getData();
		if (!tsData.isQueryJSON())
			throw new MLException(StatusCode.BAD_REQUEST, "queryJSON is null !", null);

		JSONObject queryJSON = tsData.getQueryJSON();

		if (queryJSON.isEmpty())
			throw new MLException(StatusCode.BAD_REQUEST, "queryJOSN is empty !", null);

		HashMap<String, BasicStatistics> derivedQuantities = dQModel.getDerivedQuantities();
		BasicStatistics eachStatistics = null;
		// One 2x1 column is reused for every key; both cells are overwritten before each detect
		// call.
		double[][] msQuery = new double[MsOnDqModel.DERIVED_QUANTITIES_DIMENSION][1];
		double eachQueryValue = 0;
		JSONObject explanation = new JSONObject();
		Map<Integer, Map<String, Double>> eachMSResult = null;

		StreamingAnomalyDetector.MatrixSketchingCriterion criterion = matrixSketchingParameters.getCriterion();
		double criterionValue = matrixSketchingParameters.getCriterionValue();

		for (String eachKey : queryJSON.keySet()) {

			try {
				// A non-numeric value aborts the whole query, and nothing is written back, because
				// the store happens only after the loop.
				eachQueryValue = queryJSON.getDouble(eachKey);
			}
			catch (JSONException jException) {
				throw new MLException(StatusCode.BAD_REQUEST, "Invalid query value for " + eachKey + " !", null);
			}

			// A known series folds the value into a copy of its stored statistics. An unknown one
			// gets fresh statistics built from this single value.
			if (derivedQuantities.containsKey(eachKey)) {

				eachStatistics = KryoWrapper.bytesToObject(KryoWrapper.objectToBytes(derivedQuantities.get(eachKey)), BasicStatistics.class);
				eachStatistics.updateStatistics(eachQueryValue);
			}
			else {
				eachStatistics = new BasicStatistics(new double[]{eachQueryValue});
			}

			msQuery[0][0] = eachStatistics.getMean();
			msQuery[1][0] = eachStatistics.getStandardDeviation();
			matrixSketching.detect(MatrixUtils.createRealMatrix(msQuery), criterion, criterionValue, null, null, StreamingAnomalyDetector.Granularity.STATIC, null);
			eachMSResult = matrixSketching.getExplanation();

			// An entry under row key 0 with attribute "0" marks the column as flagged. The raw
			// value is then reported and the stored statistics for that key stay unchanged, so an
			// outlier does not move the series' baseline.
			if (eachMSResult.containsKey(0) && eachMSResult.get(0).containsKey("0")) {
				explanation.put(eachKey, eachQueryValue);
			}
			else {
				// Only unflagged values replace the stored statistics, and an unseen key is added
				// here as a new series.
				derivedQuantities.put(eachKey, eachStatistics);
			}
		}

		dQModel.setSketch(matrixSketching.getSketch());
		dQModel.setDerivedQuantities(derivedQuantities);

		// POST:Updating redis with the modified derived quantities
		Redis.getCluster().hset((MsOnDqTrainer.IDENTIFIER + tag).getBytes(), modelId.getBytes(), KryoWrapper.objectToBytes(dQModel));

		// An empty explanation means no key was flagged.
		return new QueryResult(explanation);
	}

	/**
	 * No check is made, so any model key is accepted.
	 */
	@Override
	protected void checkAlgorithmMisMatch(ModelKey modelKey) throws MLException {

	}

	/**
	 * Reads field modelId of hash "dq"+tag; for example, tag 7 and model m1 read field m1 of hash
	 * dq7.
	 */
	private MsOnDqModel pullFromRedis(String modelId, long tag) throws MLException {

		byte[] modelFromRedis = Redis.getCluster().hget((MsOnDqTrainer.IDENTIFIER + tag).getBytes(), modelId.getBytes());
		if (modelFromRedis == null)
			throw new MLException(StatusCode.BAD_REQUEST, "Model not available in redis !", null);

		return KryoWrapper.bytesToObject(modelFromRedis, MsOnDqModel.class);
	}
}
