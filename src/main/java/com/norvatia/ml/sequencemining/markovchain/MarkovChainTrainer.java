package com.norvatia.ml.sequencemining.markovchain;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.FormatFlexibleData;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.KryoWrapper;

import org.json.JSONObject;

/**
 * This class represents the trainer model of <code>MarkovChain</code>
 * algorithm which takes the training data for input and returns the id of
 * the created model.
 */
public class MarkovChainTrainer extends Trainer {

	/**
	 * Creates the model with given train input data
	 *
	 * @param trainData
	 *            training sequences of type <code>FormatFlexibleData</code>.
	 * @param trainerParams
	 *            algorithm parameters of type
	 *            <code>MarkovChainParameters</code>.
	 * @return the id of the created model.
	 * @throws MLException
	 *             if the given input is invalid.
	 */
	public String train(FormatFlexibleData trainData, MarkovChainParameters trainerParams) throws MLException {

		// A fresh model id per call, so every training run writes a new model file instead of
		// extending one.
		String modelId = new ModelKey(Algorithm.getAlgorithm("markovchains")).getModelId();
		MarkovChains markovChains = new MarkovChains();
		// create may throw for AUTO_LOW without noOfFields, and that happens before anything is
		// written.
		markovChains.create(trainData, trainerParams);

		// Same path that MarkovChainQuery.fetchModel reads from.
		KryoWrapper.objectToFile(MLFiles.getMarkovChainsModelPath(modelId), markovChains.getMarkovChainsModel());

		return modelId;
	}

	@Override
	protected JSONObject createModel(TrainerParameters trainerParams, AlgorithmParameters algoParams)
			throws MLException {
		return null;
	}
}
