/*
 * Builds and updates EMA models that are stored as Kryo files keyed by model id. Training turns
 * the data list into a new EMAModel through EMAOutlierDetector.createModel and writes it to the
 * id's path. Updating reads that file, passes the model to updateModel and writes it back over the
 * same path, so update works on whatever an earlier training stored for that id. train and update
 * are direct entry points; createModel and updateModel serve the Trainer framework, take the id
 * from the given model key and return an empty JSON object.
 */
package com.norvatia.ml.algo.anomalydetection.ema;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.FormatFlexibleData;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.KryoWrapper;

import java.util.List;

import org.json.JSONObject;

public class EMATrainer extends Trainer {

	public String train(FormatFlexibleData data, EMAParameters parameters) throws MLException {
		// A fresh ModelKey for the ema algorithm supplies a new id; callers need the returned id
		// to update or query this model later.
		String modelId = new ModelKey(Algorithm.getAlgorithm("ema")).getModelId();
		List<String> trainingData = data.getList();
		EMAOutlierDetector ema = new EMAOutlierDetector(parameters);
		EMAModel emaModel = ema.createModel(trainingData);
		KryoWrapper.objectToFile(MLFiles.getEMAModelPath(modelId), emaModel);
		return modelId;
	}

	public void update(String modelId, FormatFlexibleData data, EMAParameters parameters) throws MLException {
		List<String> updateData = data.getList();

		String modelPath = MLFiles.getEMAModelPath(modelId);

		EMAOutlierDetector ema = new EMAOutlierDetector(parameters);
		EMAModel emaModel = KryoWrapper.fileToObject(modelPath, EMAModel.class);
		// updateModel returns nothing, so any change it makes to emaModel reaches disk only
		// through the write that follows.
		ema.updateModel(updateData, emaModel);
		KryoWrapper.objectToFile(modelPath, emaModel);
	}

	@Override
	protected JSONObject createModel(TrainerParameters trainerParameters, AlgorithmParameters algorithmParameters)
			throws MLException {
		String modelId = trainerParameters.getModelKey().getModelId();
		EMAParameters parameters = (EMAParameters) algorithmParameters;
		List<String> trainingData = ((FormatFlexibleData) trainerParameters.getData()).getList();
		EMAOutlierDetector ema = new EMAOutlierDetector(parameters);
		EMAModel emaModel = ema.createModel(trainingData);
		KryoWrapper.objectToFile(MLFiles.getEMAModelPath(modelId), emaModel);
		return new JSONObject();
	}

	@Override
	protected JSONObject updateModel(TrainerParameters trainerParameters, AlgorithmParameters algorithmParameters)
			throws MLException {
		String modelId = trainerParameters.getModelKey().getModelId();
		EMAParameters parameters = (EMAParameters) algorithmParameters;
		List<String> updateData = ((FormatFlexibleData) trainerParameters.getData()).getList();

		String modelPath = MLFiles.getEMAModelPath(modelId);
		EMAOutlierDetector ema = new EMAOutlierDetector(parameters);
		EMAModel emaModel = KryoWrapper.fileToObject(modelPath, EMAModel.class);
		ema.updateModel(updateData, emaModel);
		KryoWrapper.objectToFile(modelPath, emaModel);
		return new JSONObject();
	}

}
