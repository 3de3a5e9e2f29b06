package com.norvatia.ml.wrapper.util;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Number helpers for the detectors.
 */
public final class MathUtils {

    private MathUtils() {
    }

    /**
     * All divisors of n in ascending order, 1 and n included.
     */
    public static SortedSet<Integer> factors(int n) {
        SortedSet<Integer> factors = new TreeSet<>();
        for (int divisor = 1; (long) divisor * divisor <= n; divisor++) {
            if (n % divisor == 0) {
                factors.add(divisor);
                factors.add(n / divisor);
            }
        }
        return factors;
    }

    /**
     * The z-score of each value: (value - mean) / stdev.
     */
    public static double[] normalDistribution(double[] series, double mean, double stdev) {
        double[] scores = new double[series.length];
        for (int index = 0; index < series.length; index++) {
            scores[index] = (series[index] - mean) / stdev;
        }
        return scores;
    }

    public static double twoDecimalFormat(double value) {
        return Math.round(value * 100.0) / 100.0;
    }
}
