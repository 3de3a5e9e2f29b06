package com.norvatia.ml.statistics;

import java.io.Serializable;

/**
 * Running mean and sample variance of a series. Values are folded in one at a time (Welford), so
 * the figures can be kept up to date without the earlier values. Fewer than two values give a
 * variance of 0.
 */
public class BasicStatistics implements Serializable {

	private static final long serialVersionUID = 1L;

	private long count = 0;
	private double mean = 0;
	private double sumOfSquaredDeviations = 0;

	public BasicStatistics(double[] series) {
		for (double eachValue : series) {
			updateStatistics(eachValue);
		}
	}

	public void updateStatistics(double value) {
		count++;
		double delta = value - mean;
		mean += delta / count;
		sumOfSquaredDeviations += delta * (value - mean);
	}

	public double getMean() {
		return mean;
	}

	public double getVariance() {
		return (count > 1) ? sumOfSquaredDeviations / (count - 1) : 0;
	}

	public double getStandardDeviation() {
		return Math.sqrt(getVariance());
	}
}
