/*
 * Holds the verdict for one pattern: its log probability, a strain of UNSEEN, RARE or FREQUENT,
 * and optionally the entity or combination that was not seen. Objects come from the protected
 * constructor, and both unseen setters return this so they can be chained onto it. The org.json
 * annotations shape the JSON form, which skips the raw log probability getter and writes the
 * JSON-safe value under that name instead.
 */
package com.norvatia.ml.sequencemining.markovchain;

import java.util.HashMap;

import org.json.JSONPropertyIgnore;
import org.json.JSONPropertyName;

public class PatternAnalysis {
	/**
	 * Starts at negative infinity, the log of a zero probability, but the constructor shown sets
	 * it.
	 */
	private double logProbability = Double.NEGATIVE_INFINITY;
	private PatternStrain strain = null;
	private String unseenEntity = null;
	private HashMap<String, String> unseenCombination = null;
	
	protected PatternAnalysis (double logProbability, PatternStrain strain) {
		this.logProbability = logProbability;
		this.strain = strain;
	}

	@JSONPropertyIgnore
	public double getLogProbability() {
		return logProbability;
	}

	/**
	 * The log probability as toJSON writes it: JSON holds no infinite number, so an UNSEEN
	 * pattern's negative infinity is written as the text -Infinity.
	 */
	@JSONPropertyName("logProbability")
	public Object getLogProbabilityForJSON() {
		return Double.isInfinite(logProbability) ? String.valueOf(logProbability) : logProbability;
	}

	protected void setLogProbability(double logProbability) {
	}

	public PatternStrain getStrain() {
		return strain;
	}

	protected void setStrain(PatternStrain strain) {
		this.strain = strain;
	}
	
	public String getUnseenEntity() {
		return unseenEntity;
	}
	
	/**
	 * Returns this so a caller can chain it straight after construction.
	 */
	protected PatternAnalysis setUnseenEntity(String unseenEntity) {
		this.unseenEntity = unseenEntity;
		return this;
	}
	
	public HashMap<String, String> getUnseenCombination() {
		return unseenCombination;
	}
	
	protected PatternAnalysis setUnseenCombination (HashMap<String, String> unseenCombination) {
		this.unseenCombination = unseenCombination;
		return this;
	}
	
	public enum PatternStrain {
		UNSEEN,
		RARE,
		FREQUENT;
	}
	
}
