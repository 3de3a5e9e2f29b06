/*
 * Keeps an exponentially weighted mean and variance of per-period sums and flags sums above the
 * mean plus noOfStds standard deviations. Input values are summed into buckets of adjacent equal
 * period ids. The newest bucket stays open in aggregate and latestPeriod across calls, and closed
 * bucket sums are folded into the statistics by the private updateEMA. The array updateEMA handles
 * batches, the value-and-period updateEMA handles single points, and getMovingAveragesOnTheFly
 * feeds raw values to produce a moving-average series.
 */
package com.norvatia.ml.algo.anomalydetection.ema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExponentialMovingAverage {

    /**
     * expMovingVariance uses -1 to mean nothing has been folded in yet, and latestPeriod uses 0 to
     * mean no period has been seen yet.
     */
    private double expMovingAverage = 0;
    private double expMovingVariance = -1;
    private double weight = 0;
    private int n = 1;
    private EMAParameters.Period period = EMAParameters.Period.INTERVAL;
    private int latestPeriod = 0;
    private double aggregate = 0;
    private int noOfStds = 1;

    public ExponentialMovingAverage(int n) {
        this.n = n;
        // The smoothing weight is 2/(n+1): n = 3 gives 0.5, so each new sum moves the mean halfway
        // toward itself.
        this.weight = 2.0 / (n + 1);
    }

    public ExponentialMovingAverage(int n, int noOfStds, EMAParameters.Period period) {
        this.n = n;
        this.weight = 2.0 / (n + 1);
        this.period = period;
        this.noOfStds = noOfStds;
    }

    public ExponentialMovingAverage(int n, int noOfStds, double data, EMAParameters.Period period, int latestPeriod) {
        this.n = n;
        this.weight = 2.0 / (n + 1);
        this.noOfStds = noOfStds;
        this.expMovingAverage = data;
        this.period = period;
        this.aggregate = data;
        this.latestPeriod = latestPeriod;
    }

    public ExponentialMovingAverage(int n, int noOfStds, double expMovingAverage, double expMovingVariance, EMAParameters.Period period, int latestPeriod, double aggregate) {
        this.n = n;
        this.weight = 2.0 / (n + 1);
        this.noOfStds = noOfStds;
        this.expMovingAverage = expMovingAverage;
        this.expMovingVariance = expMovingVariance;
        this.period = period;
        this.latestPeriod = latestPeriod;
        this.aggregate = aggregate;
    }

    public double getExpMovingAverage() {
        return expMovingAverage;
    }

    public double getWeight() {
        return weight;
    }

    public double getExpMovingVariance() {
        return expMovingVariance;
    }

    public EMAParameters.Period getPeriod() {
        return period;
    }

    public void setPeriod(EMAParameters.Period period) {
        this.period = period;
    }

    public int getLatestPeriod() {
        return latestPeriod;
    }

    public double getAggregate() {
        return aggregate;
    }

    public int getN() {
        return this.n;
    }

    /**
     * Sums runs of adjacent equal period ids: data [1,2,3] with periods [5,5,6] gives [3,3]. A
     * period id that reappears after a different one starts a new sum, and empty input gives an
     * empty list.
     */
    public List<Double> aggregateData(double[] data, int[] periods) throws Exception {
        // Aggregate per interval data
        if (data.length != periods.length) {
            throw new Exception("Lengths of data and periods array are not equal!");
        }

        List<Double> aggregates = new ArrayList<>();
        double sum = data.length > 0 ? data[0] : 0;

        for (int i = 1; i < data.length; i++) {
            if (periods[i] == periods[i - 1]) {
                sum += data[i];
            } else {
                aggregates.add(sum);
                sum = data[i];
            }
        }
        if (data.length > 0) {
            aggregates.add(sum);
        }
        return aggregates;
    }

    public Map<Integer, Map<String, String>> updateEMA(final double[] data, final int[] periods) throws Exception {

        Map<Integer, Map<String, String>> anomalies = null;

        List<Double> aggregates = aggregateData(data, periods);

        // If the first period continues the bucket carried over from the last call, its stored
        // partial sum is added in; otherwise that bucket is closed and goes first. periods must
        // not be empty.
        if (periods[0] == latestPeriod) {
            Double agg = aggregates.get(0);
            agg += aggregate;
            aggregates.set(0, agg);
        } else if (latestPeriod != 0) {
            aggregates.add(0, aggregate);
        }

        // The last aggregate is skipped because its period may still be open; it is stored as
        // aggregate for the next call. Anomaly keys are aggregate indexes (a closed carried-over
        // bucket is index 0), not input indexes, and the result is null when nothing exceeds the
        // threshold.
        for (int i = 0; i < aggregates.size() - 1; i++) {
            double dataPoint = aggregates.get(i);
            // Computed before the point is folded in, so each sum is judged only against earlier
            // history. While the variance is still -1, the square root is NaN and the comparison
            // is false. Example: mean 10, variance 4 and noOfStds 2 give a threshold of 14, so 15
            // is flagged.
            double threshold = expMovingAverage + (noOfStds * Math.sqrt(expMovingVariance));

            if (dataPoint > threshold) {
                Map<String, String> anomaly = new HashMap<>();
                anomaly.put("THRESHOLD", String.valueOf(threshold));
                anomaly.put("ACTUAL", String.valueOf(dataPoint));
                anomaly.put("PERIODTYPE", period.toString());
                if (anomalies == null) {
                    anomalies = new HashMap<>();
                }
                anomalies.put(i, anomaly);
            }
            updateEMA(dataPoint);
        }

        this.aggregate = aggregates.get(aggregates.size() - 1);
        this.latestPeriod = periods[periods.length - 1];
        return anomalies;
    }

    public Map<String, String> updateEMA(double data, int period) {
        Map<String, String> anomaly = null;
        // Taken before this point changes any state, so a point that closes a bucket is judged
        // against the statistics from before that bucket was folded in.
        double threshold = expMovingAverage + (noOfStds * Math.sqrt(expMovingVariance));
        double value = data;

        if (latestPeriod == 0) {
            latestPeriod = period;
        }

        // Within the same period, the value compared is the bucket's running total including this
        // point.
        if (period == latestPeriod) {

            value += aggregate;

            // While nothing has been folded in and the mean still equals the open sum (from zero
            // or after the seeding constructor), the mean follows the growing sum of the first
            // bucket.
            if (expMovingAverage == aggregate && expMovingVariance == -1) {
                expMovingAverage += data;
            }
            aggregate += data;

        } else {
            // A new period id closes the open bucket: its sum is folded into the statistics, and
            // this point starts the next bucket.
            updateEMA(aggregate);
            aggregate = data;
            latestPeriod = period;
        }

        // Nothing is reported until at least one bucket has been folded in.
        if (expMovingVariance != -1 && value > threshold) {
            // Relative excess over the threshold, capped at 1: threshold 100 and value 150 give
            // 0.5, while value 100.5 gives 0.005, which is below the 0.00999 cutoff and not
            // reported.
            double score = Math.abs(((threshold - value) / threshold));
            if (score > 1) {
                score = 1;
            }

            if (score > 0.00999) {
                anomaly = new HashMap<>();
                anomaly.put("THRESHOLD", String.valueOf(threshold));
                anomaly.put("ACTUAL", String.valueOf(value));
                anomaly.put("SCORE", String.valueOf(score));
                anomaly.put("PERIODTYPE", this.period.toString());
            }
        }
        return anomaly;
    }

    public double[] getMovingAveragesOnTheFly(double[] data) {
        int length = data.length;
        // Returns length - n + 1 averages (5 points with n = 3 give 3), and data must hold at
        // least n values. The mean is seeded with data[0], which is then folded in again, so the
        // first update leaves the mean unchanged. The variance is not reset here.
        double[] averages = new double[length - n + 1];
        expMovingAverage = data[0];
        for (int i = 0; i < n; i++) {
            updateEMA(data[i]);
        }

        averages[0] = expMovingAverage;

        for (int i = n; i < length; i++) {
            updateEMA(data[i]);
            averages[i - n + 1] = expMovingAverage;
        }
        return averages;
    }

    public double[] getMovingAveragesOnTheFly(List<Double> data) {
        int length = data.size();
        double[] averages = new double[length - n + 1];
        expMovingAverage = data.get(0);
        for (int i = 0; i < n; i++) {
            updateEMA(data.get(i));
        }

        averages[0] = expMovingAverage;

        for (int i = n; i < length; i++) {
            updateEMA(data.get(i));
            averages[i - n + 1] = expMovingAverage;
        }
        return averages;
    }

    private void updateEMA(double data) {
        // The mean is weight * x + (1 - weight) * mean, and the variance then uses the new mean.
        // Example: weight 0.5, mean 10, variance 0 and x 14 give mean 12 and variance 0.5 * (0 +
        // 0.5 * 4) = 1.
        this.expMovingAverage = this.weight * data + (1 - this.weight) * this.expMovingAverage;
        if (this.expMovingVariance == -1) {
            this.expMovingVariance = 0;
        }
        this.expMovingVariance =
                (1 - this.weight) * (this.expMovingVariance + this.weight * (Math.pow(data - this.expMovingAverage, 2)));
    }
}
