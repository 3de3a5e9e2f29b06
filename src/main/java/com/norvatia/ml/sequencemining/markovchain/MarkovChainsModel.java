/*
 * Holds the state that MarkovChains trains and queries: the word-to-WordHistogram chains, the
 * threshold type and threshold, and for AUTO types the running log-probability statistics and
 * noOfFields. MarkovChains reads and writes the protected fields directly, and the trainer and
 * query classes save and load the whole object through KryoWrapper.
 */
package com.norvatia.ml.sequencemining.markovchain;

import com.norvatia.ml.sequencemining.markovchain.MarkovChainParameters.ThresholdType;
import com.norvatia.ml.statistics.BasicStatistics;

import java.util.HashMap;

/**
 * This class represents the model of <code>Markov Chains</code> algorithm.
 */
public class MarkovChainsModel {

	private static final long serialVersionUID = 1L;
	/**
	 * Only used by AUTO_LOW, where it scales the variance when the threshold is derived.
	 */
	protected int noOfFields = 0;
	/**
	 * Stays 0.0 until create sets the manual value or computeThreshold derives one.
	 */
	protected double threshold = 0.0;
	/**
	 * Null until initializeMarkovChains or setMarkovChains runs; the no-argument MarkovChains
	 * constructor calls initializeMarkovChains.
	 */
	protected HashMap<String, WordHistogram> markovChains = null;
	/**
	 * Null for MANUAL models; create builds it for the AUTO types and updateModel adds to it.
	 */
	protected BasicStatistics probabilityStatistics = null;
	protected ThresholdType thresholdType = ThresholdType.MANUAL;

	public MarkovChainsModel() {
	}

	protected MarkovChainsModel(int noOfFields, double threshold,
			HashMap<String, WordHistogram> markovChains, BasicStatistics probabilityStatistics,
			ThresholdType thresholdType) {
		this.noOfFields = noOfFields;
		this.threshold = threshold;
		this.markovChains = markovChains;
		this.probabilityStatistics = probabilityStatistics;
		this.thresholdType = thresholdType;
	}

	protected int getNoOfFields() {
		return noOfFields;
	}

	protected MarkovChainsModel setNoOfFields(int noOfFields) {
		this.noOfFields = noOfFields;
		return this;
	}

	protected double getThreshold() {
		return threshold;
	}

	protected MarkovChainsModel setThreshold(double threshold) {
		this.threshold = threshold;
		return this;
	}

	protected HashMap<String, WordHistogram> getMarkovChains() {
		return markovChains;
	}

	protected MarkovChainsModel setMarkovChains(HashMap<String, WordHistogram> markovChains) {
		this.markovChains = markovChains;
		return this;
	}

	protected MarkovChainsModel initializeMarkovChains() {
		this.markovChains = new HashMap<>();
		return this;
	}

	protected BasicStatistics getProbabilityStatistics() {
		return probabilityStatistics;
	}

	protected MarkovChainsModel setProbabilityStatistics(BasicStatistics probabilityStatistics) {
		this.probabilityStatistics = probabilityStatistics;
		return this;
	}

	protected ThresholdType getThresholdType() {
		return thresholdType;
	}

	protected MarkovChainsModel setThresholdType(ThresholdType thresholdType) {
		this.thresholdType = thresholdType;
		return this;
	}
}
