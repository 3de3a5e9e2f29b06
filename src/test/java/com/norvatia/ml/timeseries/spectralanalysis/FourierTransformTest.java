package com.norvatia.ml.timeseries.spectralanalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Random;

import org.junit.jupiter.api.Test;

class FourierTransformTest {

	@Test
	void findsSeasonLengthInPoints() {
		// Lengths that are not powers of two put the true frequency between bins.
		int[][] periodAndSize = { { 24, 336 }, { 24, 168 }, { 7, 100 }, { 12, 500 } };
		Random random = new Random(5);
		for (int[] eachCase : periodAndSize) {
			double[] series = new double[eachCase[1]];
			for (int index = 0; index < series.length; index++) {
				series[index] = 50 + 10 * Math.sin(2 * Math.PI * index / eachCase[0]) + random.nextGaussian();
			}
			assertEquals(eachCase[0], new FourierTransform(series).getFundamentalFrequency(),
					"series of " + eachCase[1] + " points");
		}
	}
}
