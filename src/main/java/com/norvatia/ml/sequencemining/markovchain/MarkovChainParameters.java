package com.norvatia.ml.sequencemining.markovchain;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * This class represents the <code>MarkovChain</code> parameters. Object of
 * this class assists the creation of the <code>Markov Chains</code> model.
 */
public class MarkovChainParameters extends AlgorithmParameters {

	private int noOfFields = 0;
	/**
	 * Must stay below zero; it is the same -3.5 ceiling that MarkovChains.computeThreshold puts on
	 * automatic thresholds.
	 */
	private double manualThreshold = -3.5;
	private ThresholdType thresholdType = ThresholdType.MANUAL;
	/**
	 * Keys are the configuration names read from JSON and the same names toJSON writes, so both
	 * must change together.
	 */
	private static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;

	static {
		Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<>(3);
		// Each setter lambda casts to MarkovChainParameters and parses the text; a bad number or
		// unknown enum name throws from the lambda.
		tempReferenceMap.put("noOfFields",
				(algoParamObj, paramValue) -> ((MarkovChainParameters) algoParamObj)
				.setNoOfFields(Integer.parseInt(paramValue)));
		tempReferenceMap.put("manualThreshold",
				(algoParamObj, paramValue) -> ((MarkovChainParameters) algoParamObj)
				.setManualThreshold(Double.parseDouble(paramValue)));
		tempReferenceMap.put("thresholdType",
				(algoParamObj, paramValue) -> ((MarkovChainParameters) algoParamObj)
				.setThresholdType(ThresholdType.valueOf(paramValue)));
		PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);
	}

	/**
	 * This enum defines the threshold type for this algorithm. There are 3
	 * types of threshold: <b>AUTO_LOW, AUTO_HIGH and MANUAL</b>.
	 */
	public enum ThresholdType {
		MANUAL, AUTO_HIGH, AUTO_LOW;
	}

	/**
	 * Constructs a new instance of type <code>MarkovChainParameters</code> with
	 * default parameters.
	 */
	public MarkovChainParameters() {
	}

	/**
	 * Constructs a new instance of type <code>MarkovChainParameters</code> with
	 * parameters of type <code>JSONObject</code>. Algorithm configuration which is
	 * passed in <code>JSONObject</code> is mapped to the readable attributes
	 * of the returned instance of type <code>MarkovChainParameters</code>.
	 *
	 * @param paramConfig
	 *            algorithm configurations in form of <code>JSONObject</code> to
	 *            create the readable version of the algorithm configuration.
	 * @throws MLException
	 *             if algorithm configuration is invalid.
	 */
	public MarkovChainParameters(JSONObject paramConfig) throws MLException {

		setCustomAlgorithmParamValues(paramConfig, PARAMS_SETTER_MAP);
	}

	public static Set<String> getParametersName() {
		return PARAMS_SETTER_MAP.keySet();
	}

	public int getNoOfFields() {
		return noOfFields;
	}

	/**
	 * The default 0 means unset: this setter accepts only 1 and above, and MarkovChains.create
	 * rejects 0 for AUTO_LOW.
	 */
	public MarkovChainParameters setNoOfFields(int noOfFields) throws MLException {

		if (noOfFields <= 0) {
			throw new MLException(StatusCode.BAD_REQUEST, "No. of fields cannot be less than or equal to zero!", null);
		}

		this.noOfFields = noOfFields;
		return this;
	}

	public double getManualThreshold() {
		return manualThreshold;
	}

	/**
	 * Only allowed while thresholdType is MANUAL, so set the threshold before switching to an AUTO
	 * type.
	 */
	public MarkovChainParameters setManualThreshold(double threshold) throws MLException {

		if (thresholdType != ThresholdType.MANUAL) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"Manual threshold cannot be set when the " + "Threshold type is AUTO!", null);
		}
		if (threshold >= 0) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"Threshold for Markov Chain cannot be greater" + " than or equal to zero!", null);
		}

		this.manualThreshold = threshold;
		return this;
	}

	public ThresholdType getThresholdType() {
		return thresholdType;
	}

	/**
	 * Must not be null: toJSON calls name() on it.
	 */
	public MarkovChainParameters setThresholdType(ThresholdType thresholdType) {

		this.thresholdType = thresholdType;
		return this;
	}

	@Override
	public JSONObject toJSON() {

		// Values are written as text so the setter map can parse them back when this JSON builds a
		// new instance. An unset noOfFields, and manualThreshold under an AUTO type, are left out,
		// since their setters refuse them.
		return new JSONObject().put("noOfFields", noOfFields == 0 ? null : String.valueOf(noOfFields))
				.put("manualThreshold", thresholdType == ThresholdType.MANUAL ? String.valueOf(manualThreshold) : null)
				.put("thresholdType", thresholdType.name());
	}
}
