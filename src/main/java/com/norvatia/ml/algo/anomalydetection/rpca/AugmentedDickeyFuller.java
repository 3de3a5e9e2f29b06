package com.norvatia.ml.algo.anomalydetection.rpca;

import org.apache.commons.math3.linear.SingularMatrixException;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

/**
 * Augmented Dickey-Fuller unit-root test with a constant and no trend. A series whose unit root is
 * not rejected at 5% needs first differences before the outlier detection.
 */
public class AugmentedDickeyFuller {

    private final double[] series;
    private double[] diff = new double[0];
    private boolean needsDiff = false;

    public AugmentedDickeyFuller(double[] series) {
        this.series = series;
    }

    /**
     * Regresses each difference on a constant, the previous level and cbrt(n - 1) lagged
     * differences, then compares the t-statistic of the level with MacKinnon's 5% critical value.
     */
    public void AugmentedDickeyFullerTest() {
        computeDiff();
        int lag = (int) Math.floor(Math.cbrt(series.length - 1));
        int observations = diff.length - lag;
        double[] y = new double[observations];
        double[][] x = new double[observations][lag + 1];
        for (int row = 0; row < observations; row++) {
            int t = row + lag;
            y[row] = diff[t];
            x[row][0] = series[t];
            for (int eachLag = 1; eachLag <= lag; eachLag++) {
                x[row][eachLag] = diff[t - eachLag];
            }
        }
        OLSMultipleLinearRegression regression = new OLSMultipleLinearRegression();
        regression.newSampleData(y, x);
        double criticalValue = -2.8621 - 2.738 / observations - 8.36 / (observations * (double) observations);
        try {
            // Index 0 is the constant, index 1 the previous level.
            double tStatistic = regression.estimateRegressionParameters()[1]
                    / regression.estimateRegressionParametersStandardErrors()[1];
            // A NaN statistic cannot reject the unit root either.
            needsDiff = !(tStatistic < criticalValue);
        } catch (SingularMatrixException sMException) {
            // An exact fit, as for a constant, linear or noiseless periodic series, gives no
            // statistic, so the unit root is kept. Differencing such a series loses nothing.
            needsDiff = true;
        }
    }

    public boolean isNeedsDiff() {
        return needsDiff;
    }

    public void computeDiff() {
        diff = new double[series.length - 1];
        for (int index = 1; index < series.length; index++) {
            diff[index - 1] = series[index] - series[index - 1];
        }
    }

    /**
     * The differences behind a leading 0, so index i holds series[i] - series[i - 1].
     */
    public double[] getZeroPaddedDiff() {
        double[] padded = new double[diff.length + 1];
        System.arraycopy(diff, 0, padded, 1, diff.length);
        return padded;
    }
}
