/*
 * Checks when AugmentedDickeyFuller flags a series for differencing and which differences it
 * leaves behind. Each instance is built on one series, AugmentedDickeyFullerTest() is run on it,
 * and only then are isNeedsDiff and getZeroPaddedDiff read.
 */
package com.norvatia.ml.algo.anomalydetection.rpca;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

class AugmentedDickeyFullerTest {

    private static boolean needsDiff(double[] series) {
        AugmentedDickeyFuller test = new AugmentedDickeyFuller(series);
        test.AugmentedDickeyFullerTest();
        return test.isNeedsDiff();
    }

    @Test
    void differencesOnlyNonStationarySeries() {
        // The fixed seed makes the four generated series, and so the verdicts, the same on every
        // run.
        Random random = new Random(11);
        double[] walk = new double[300], trend = new double[300], noise = new double[300], season = new double[300];
        for (int index = 0; index < 300; index++) {
            // A random walk from 100: each point is the previous one plus Gaussian noise.
            walk[index] = (index == 0 ? 100 : walk[index - 1]) + random.nextGaussian();
            // A rise of 0.5 per index plus a 24-point sine. The noise and season series lack the
            // rise and must pass without differencing.
            trend[index] = 100 + 0.5 * index + 10 * Math.sin(2 * Math.PI * index / 24) + random.nextGaussian();
            noise[index] = 100 + random.nextGaussian();
            season[index] = 100 + 10 * Math.sin(2 * Math.PI * index / 24) + random.nextGaussian();
        }
        assertTrue(needsDiff(walk));
        assertTrue(needsDiff(trend));
        assertFalse(needsDiff(noise));
        assertFalse(needsDiff(season));
        // An exact fit gives no statistic but must not stop the detection.
        assertTrue(needsDiff(new double[] { 5, 5, 5, 5, 5, 5, 5, 5 }));
    }

    @Test
    void zeroPaddedDiffKeepsSeriesAlignment() {
        double[] series = { 3, 5, 4, 8, 8, 1 };
        // The first entry is 0 and each later entry is series[i] - series[i - 1], for example 1 -
        // 8 = -7, so the result is as long as the input and stays aligned with it.
        double[] expected = { 0, 2, -1, 4, 0, -7 };
        AugmentedDickeyFuller tested = new AugmentedDickeyFuller(series);
        tested.AugmentedDickeyFullerTest();
        // The test leaves the differences ready, as the detector reads them without computeDiff.
        assertArrayEquals(expected, tested.getZeroPaddedDiff());
        AugmentedDickeyFuller forced = new AugmentedDickeyFuller(series);
        forced.computeDiff();
        assertArrayEquals(expected, forced.getZeroPaddedDiff());
    }
}
