/*
 * Checks BasicStatistics on a single value, and checks it after one-at-a-time updates against the
 * batch mean and sample variance from StatUtils.
 */
package com.norvatia.ml.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Random;

import org.apache.commons.math3.stat.StatUtils;
import org.junit.jupiter.api.Test;

class BasicStatisticsTest {

	@Test
	void singleValueHasZeroDeviation() {
		BasicStatistics statistics = new BasicStatistics(new double[] { 7.5 });
		assertEquals(7.5, statistics.getMean());
		// A single value must yield a deviation of 0, whereas a sample variance would divide by n
		// - 1 = 0.
		assertEquals(0, statistics.getStandardDeviation());
	}

	@Test
	void updatesAgreeWithBatchSampleFigures() {
		// A large offset makes a sum-of-squares shortcut lose the variance.
		Random random = new Random(3);
		double[] values = new double[200];
		for (int index = 0; index < values.length; index++) {
			values[index] = 1e7 + random.nextGaussian();
		}
		// The object starts from the first value and takes the other 199 through updateStatistics.
		BasicStatistics statistics = new BasicStatistics(new double[] { values[0] });
		for (int index = 1; index < values.length; index++) {
			statistics.updateStatistics(values[index]);
		}
		assertEquals(StatUtils.mean(values), statistics.getMean(), 1e-6);
		// StatUtils.variance divides by n - 1, so the updates must produce the sample variance.
		assertEquals(StatUtils.variance(values), statistics.getVariance(), 1e-6);
		assertEquals(Math.sqrt(StatUtils.variance(values)), statistics.getStandardDeviation(), 1e-6);
	}
}
