/*
 * Builds, stores and deletes derived-quantities models in Redis. train reads CSV lines of the form
 * ID,v1,v2,... and computes each series' statistics. It places each series' mean and standard
 * deviation as one column of a 2-by-N matrix, sketches that matrix, and stores the statistics map
 * with the sketch in field modelId of hash "dq"+tag. delete removes that field, and the query
 * reads and rewrites the same field, so train, query and delete must use the same tag.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching.derivedquantities;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketching;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketchingParameters;
import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.util.KryoWrapper;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.math3.linear.MatrixUtils;
import org.json.JSONObject;

public class MsOnDqTrainer extends Trainer {

	/**
	 * Prefix of the Redis hash name; the parameters' tag is appended to it.
	 */
	public static final String IDENTIFIER = "dq";

	@Override
	public JSONObject train(TrainerParameters trainerParams, AlgorithmParameters algorithmParams, Storage storage) throws MLException {

		if (!storage.equals(Storage.REDIS))
			throw new MLException(StatusCode.BAD_REQUEST, "Currently supporting REDIS storage only!", null);

		TimeSeriesData trainingData = (TimeSeriesData) trainerParams.getData();
		List<String> dataList = trainingData.getList();
		int sampleSize = dataList.size();

		if (sampleSize == 0)
			throw new MLException(StatusCode.BAD_REQUEST, "Atleast one sample is required for training !", null);

		int eachSampleDimension = 0;
		String[] eachLineSplit = null;
		double[] eachSeries = null;
		// One column per input line, in line order. A skipped line leaves its column at 0, 0, and
		// that column still goes into the sketch.
		double[][] dqMatrixTranspose = new double[MsOnDqModel.DERIVED_QUANTITIES_DIMENSION][sampleSize];
		HashMap<String, BasicStatistics> derivedQuantities = new HashMap<String, BasicStatistics>();
		MsOnDqModel dqModel = null;
		BasicStatistics eachStatistics = null;

		for (int eachLine = 0; eachLine < sampleSize; eachLine++) {

			eachLineSplit = dataList.get(eachLine).split(",");
			// Count of cells after the leading ID; for example, "s1,4,6" gives 2.
			eachSampleDimension = eachLineSplit.length - 1;
			eachSeries = new double[eachSampleDimension];

			// A line needs at least two values after its ID, so "s1,5" is skipped as well as "s1".
			if (eachSampleDimension > 1) { // Avoiding ID and series without numerical values.

				for (int eachElement = 1; eachElement <= eachSampleDimension; eachElement++) {
					try {
						eachSeries[eachElement - 1] = Double.parseDouble(eachLineSplit[eachElement]);
					}
					catch (NumberFormatException nFException) {
						// An unparsable cell counts as 0 instead of dropping the line, which pulls
						// that series' mean toward 0.
						eachSeries[eachElement - 1] = 0;
					}
				}

				// A repeated ID overwrites the earlier statistics in the map, but each occurrence
				// still fills its own matrix column.
				derivedQuantities.put(eachLineSplit[0], new BasicStatistics(eachSeries));
				eachStatistics = derivedQuantities.get(eachLineSplit[0]);

				dqMatrixTranspose[0][eachLine] = eachStatistics.getMean();
				dqMatrixTranspose[1][eachLine] = eachStatistics.getStandardDeviation();
			}
		}

		MatrixSketchingParameters matrixSketchingParameters = (MatrixSketchingParameters) algorithmParams;
		// Pre-scaling is switched off on the parameters object, so the preScale() value passed to
		// train below is always false.
		matrixSketchingParameters.setPreScale(false); // TODO:Refactor; Temporary
		MatrixSketching matrixSketch = new MatrixSketching();
		matrixSketch.train(
				MatrixUtils.createRealMatrix(dqMatrixTranspose),
				matrixSketchingParameters.getSketchingAlgorithm(),
				matrixSketchingParameters.isDeepExplain(),
				matrixSketchingParameters.isCustomSplit(),
				matrixSketchingParameters.getCDIdentificationWindow(),
				matrixSketchingParameters.getConceptDriftTolerance(),
				matrixSketchingParameters.getCurrentGranularity(),
				matrixSketchingParameters.getAttributeOrder(),
				matrixSketchingParameters.preScale()
		);

		// The statistics map holds only the kept lines, while the sketch covers every line,
		// including the skipped zero columns.
		dqModel = new MsOnDqModel(derivedQuantities, matrixSketch.getSketch());

		// POST: storing the dqModel in redis
		String modelId = trainerParams.getModelKey().getModelId();
		Redis.getCluster().hset((MsOnDqTrainer.IDENTIFIER + matrixSketchingParameters.getTag()).getBytes(), modelId.getBytes(), KryoWrapper.objectToBytes(dqModel));
		// POST: model stored in redis

		return new JSONObject().put("modelId", modelId);
	}

	/**
	 * Returns null; all building and storing happens in train.
	 */
	@Override
	protected JSONObject createModel(TrainerParameters trainerParameters, AlgorithmParameters algorithmParameters) throws MLException {

		return null;
	}

	@Override
	public JSONObject delete(ModelKey modelKey, AlgorithmParameters algorithmParameters, Storage storage) throws MLException {

		if (!storage.equals(Storage.REDIS))
			throw new MLException(StatusCode.BAD_REQUEST, "Currently supporting REDIS storage only !", null);

		MatrixSketchingParameters matrixSketchingParameters = (MatrixSketchingParameters) algorithmParameters;

		// Removes only this model's field from hash "dq"+tag. An absent field gives the same
		// message.
		Redis.getCluster().hdel((MsOnDqTrainer.IDENTIFIER + matrixSketchingParameters.getTag()).getBytes(), modelKey.getModelId().getBytes());

		return new JSONObject().put("message", "Model deleted");
	}
}
