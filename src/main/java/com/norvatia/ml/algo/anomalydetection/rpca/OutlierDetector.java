/*
 * Flags anomalies in a numeric time series by folding it into a matrix and splitting that matrix
 * with robust PCA into low-rank, sparse and error parts. The public overloads unwrap query
 * parameters or series data and decide how many leading points are training and how many following
 * points are queried. They all end in the list-based detectOutlier. That method optionally
 * differences the series, picks the matrix shape, z-scores, decomposes and rescales, then flags
 * query points whose sparse part exceeds the threshold and drops seasonal and run-ending false
 * positives. replaceAnomalies and windowProcess serve a sliding-window caller that swaps flagged
 * points for their estimates and trims old points.
 */
package com.norvatia.ml.algo.anomalydetection.rpca;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.timeseries.spectralanalysis.FourierTransform;
import com.norvatia.ml.timeseries.utils.TimeSeriesUtils;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.MathUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.IntStream;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.primes.Primes;
import org.apache.commons.math3.stat.StatUtils;

/**
 * Main class for querying anomalies using Robust PCA based outlier detection.
 */
public final class OutlierDetector implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Default penalty for the low-rank component
     */
    private static double lPENALTY_DEFAULT_NO_DIFF = 1;
    /**
     * Default sparse penalty factor, scaled by 1 / Sqrt(MAX(rows, columns))
     */
    private static double sPENALTY_DEFAULT_NO_DIFF = 1.4;

    /**
     * Deviation percentage below which seasonal false positives are looked for
     */
    private static final double DROP_THRESHOLD = 25.0;

    public static final String TRAINING_POINT = "_trainingPoint";
    public static final String QUERY_POINT = "_queryPoint";


    /**
     * Overload function
     */
    public QueryResponse detectOutlier(QueryParameters queryParameters,
            RPCAParameters algorithmParams) throws MLException {
        // Queries the whole series with no training offset: training size 0 and query size equal
        // to the element count of whichever list is set.
        TimeSeriesData data = (TimeSeriesData) queryParameters.getData();
        return detectOutlier(queryParameters, algorithmParams, 0,
                (data.getList() != null) ? data.getList().size() : data.getDoubleList().size());
    }

    /**
     * Overload function for offset
     * 
     * @param trainListSize
     * @param queryListSize
     * @param queryParameters
     * @return QueryResponse if no exceptions
     * @throws MLException
     */
    public QueryResponse detectOutlier(QueryParameters queryParameters,
            RPCAParameters algorithmParams, int trainListSize, int queryListSize) throws MLException {
        TimeSeriesData data = (TimeSeriesData) queryParameters.getData();
        return detectOutlier(data, algorithmParams, trainListSize, queryListSize);
    }

    /**
     * Overload function
     */
    public QueryResult detectOutlier(TimeSeriesData data, RPCAParameters algorithmParams)
            throws MLException {
        // Training size starts from the data's own setting and is recomputed below once the query
        // size is known.
        int trainingListSize = data.getTrainListSize();
        int listSize = 0;
        try {
            // Uses the list when present, else the double list; if neither exists, the resulting
            // NullPointerException is reported as a bad request.
            listSize = (data.getList() != null) ? data.getList().size() : data.getDoubleList().size();
        } catch (NullPointerException npException) {
            throw new MLException(StatusCode.BAD_REQUEST, "No data given", npException);
        }
        // The data's own query list size, when set, takes precedence over the queryPoints parameter.
        int queryListSize = (data.getQueryListSize() > 0) ? data.getQueryListSize() : algorithmParams.getQueryPoints();
        if (queryListSize > listSize) {
            throw new MLException(StatusCode.BAD_REQUEST,
                    "Points requested for query are greater than those provided !", null);
        }
        // A query size of 0 means everything after training, so 100 points with 80 training gives
        // 20 queried. A given query size moves the split instead, so 10 queried out of 100 leaves
        // 90 for training.
        if (queryListSize == 0) {
            queryListSize = listSize - trainingListSize;
        } else {
            trainingListSize = listSize - queryListSize;
        }
        // Reached when training already covers the whole list, for example 100 training points out
        // of 100.
        if (queryListSize < 1) {
            throw new MLException(StatusCode.BAD_REQUEST,
                    "Atleast one query point is required when train limit is set / Invalid train limit", null);
        }
        return detectOutlier(data, algorithmParams, trainingListSize, queryListSize);
    }

    /**
     * Overload function
     */
    public QueryResult detectOutlier(TimeSeriesData data, RPCAParameters algorithmParams,
            int trainListSize, int queryListSize) throws MLException {
        List<Double> dataList = null;
        try {
            // The list is converted to doubles and takes precedence over the double list; a
            // NullPointerException from missing data becomes a bad request.
            dataList = (data.getList() != null) ? Utils.asDoubleList(data.getList()) : data.getDoubleList();
        } catch (NullPointerException npException) {
            throw new MLException(StatusCode.BAD_REQUEST, "No data given", npException);
        }
        // The parameters are passed by position, so their order must match the long detectOutlier
        // signature.
        return detectOutlier(dataList, algorithmParams.doADFT(), algorithmParams.isForceDiff(), trainListSize,
                queryListSize, algorithmParams.getRecentPoints(), algorithmParams.getLeastSeason(),
                algorithmParams.getThreshold(), algorithmParams.getFilterAnomaliesBelow(),
                algorithmParams.getFilterLowerAnomaliesBelow(), algorithmParams.getFilterUpperAnomaliesBelow());
    }

    /**
     * detectOutlier is main function
     * 
     * @param data
     * @param doADFT
     * @param forceDiff
     * @param trainingPoints
     * @param queryPoints
     * @param recentPoints
     * @param leastSeason
     * @param threshold
     * @param filterAnomaliesBelow
     * @param filterLowerAnomaliesBelow (cannot be combined with filterAnomaliesBelow)
     * @param filterUpperAnomaliesBelow (cannot be combined with filterAnomaliesBelow)
     * @return
     * @throws MLException
     */
    public QueryResult detectOutlier(List<Double> data, boolean doADFT, boolean forceDiff,
            int trainingPoints, int queryPoints, int recentPoints, int leastSeason, double threshold,
            double filterAnomaliesBelow, double filterLowerAnomaliesBelow,
            double filterUpperAnomaliesBelow) throws MLException {
        TimeSeriesUtils.preCheckTimeSeries(data);
        // A shared filter may not be mixed with per-direction filters. When it is given, it is
        // copied into both, so the later direction checks can read only the lower and upper
        // values.
        if (filterAnomaliesBelow != 0) {
            if (filterLowerAnomaliesBelow != 0) {
                throw new MLException(StatusCode.BAD_REQUEST,
                        "Cannot specify filterLowerAnomaliesBelow when filterAnomaliesBelow is specified", null);
            } else if (filterUpperAnomaliesBelow != 0) {
                throw new MLException(StatusCode.BAD_REQUEST,
                        "Cannot specify filterUpperAnomaliesBelow when filterAnomaliesBelow is specified", null);
            }
            filterUpperAnomaliesBelow = filterLowerAnomaliesBelow = filterAnomaliesBelow;
        }

        int size = data.size();

        double[] inputArray = new double[size];
        // Unboxes into a primitive array that keeps the raw values for actual and expected
        // computations.
        IntStream.range(0, size).forEach(n -> {
            inputArray[n] = data.get(n);
        });

        double[] detrendedSeries = new double[size];
        System.arraycopy(inputArray, 0, detrendedSeries, 0, size);
        AugmentedDickeyFuller dickeyFullerTest = new AugmentedDickeyFuller(inputArray);

        // forceDiff differences without running the test. Otherwise the test runs only when doADFT
        // is set, and the differenced series replaces the copy only if the test reports that it
        // needs it.
        if (forceDiff) {
            dickeyFullerTest.computeDiff();
            detrendedSeries = dickeyFullerTest.getZeroPaddedDiff();
        } else if (doADFT) {
            dickeyFullerTest.AugmentedDickeyFullerTest();
            if (dickeyFullerTest.isNeedsDiff()) {
                detrendedSeries = dickeyFullerTest.getZeroPaddedDiff();
            }
        }

        // Records whether expected values must later add back the previous raw value; isNeedsDiff
        // is read only when doADFT allowed the test to run.
        boolean differenced = (doADFT) ? (dickeyFullerTest.isNeedsDiff() || forceDiff) : forceDiff;
        // A leastSeason of -1 sets frequency to size, which always sends the shape choice into the
        // factor branch below.
        int frequency = (leastSeason == -1) ? size : new FourierTransform(detrendedSeries).getFundamentalFrequency();

        int nRows = 24;
        int nColumns = 1;

        // Without a usable season the shape comes from factors of the length. A prime length is
        // first raised by one, so 13 points use factors of 14.
        if ((frequency >= size) || (frequency < leastSeason)) {
            int nearestComposite = size;
            if (Primes.isPrime(size)) {
                nearestComposite = size + 1;
            }
            SortedSet<Integer> factorsSet = MathUtils.factors(nearestComposite);
            int factorsCount = factorsSet.size();
            Integer[] factors = factorsSet.toArray(new Integer[factorsCount]);
            int midFactor = factorsCount / 2;

            // With eight sorted factors midFactor is 4, so rows come from index 3 and columns from
            // index 4. An odd count gives a square from the single middle factor.
            if (factorsCount % 2 == 0) {
                nRows = factors[midFactor - 1];
                nColumns = factors[midFactor];
            } else {
                nRows = nColumns = factors[midFactor];
            }
        } else {
            // One season per column: 100 points with frequency 24 give 4 full columns plus one
            // partial column, so the 24 by 5 matrix has 20 cells past the data.
            nRows = frequency;
            nColumns = size / nRows;
            if (size % nRows != 0) {
                nColumns += 1;
            }
        }

        /**
         * Assign defaults to lPENALTY and sPENALTY
         */
        double lpenalty = 0;
        Double spenalty = null;

        // spenalty is unset here, so both defaults apply; for a 24 by 5 matrix the sparse penalty
        // is 1.4 / sqrt(24), about 0.286.
        if (spenalty == null) /* not user-supplied */ {
            lpenalty = lPENALTY_DEFAULT_NO_DIFF;
            spenalty = sPENALTY_DEFAULT_NO_DIFF / Math.sqrt(Math.max(nRows, nColumns));
        }

        /**
         * Convert Array to Matrix - padding with 0's if required
         */
        double[] transformedSeries = new double[nRows * nColumns];
        Arrays.fill(transformedSeries, 0);
        // The copy has only size values; matrix cells past size stay 0 because VectorToMatrix
        // fills a freshly allocated array.
        transformedSeries = Arrays.copyOfRange(detrendedSeries, 0, size);
        BasicStatistics statistics = new BasicStatistics(transformedSeries);
        double mean = statistics.getMean();
        double stdev = statistics.getStandardDeviation();

        // A constant series is left unscaled, which keeps a zero divisor out of the z-score.
        if (stdev != 0) {
            transformedSeries = MathUtils.normalDistribution(transformedSeries, mean, stdev);
        }

        double[][] input2DArray = new double[nRows][nColumns];
        // Fills column by column, so each column holds one season of consecutive points.
        input2DArray = VectorToMatrix(transformedSeries, nRows, nColumns);

        /**
         * Compute Principal Component Pursuit
         */
        RPCA rSVD = new RPCA(input2DArray, lpenalty, spenalty);

        // The loops below rescale these arrays, and the same arrays are put into the result.
        double[][] outputE = rSVD.getErrorMatrix().getData();
        double[][] outputS = rSVD.getSparseMatrix().getData();
        double[][] outputL = rSVD.getLowRankMatrix().getData();

        // The loop undoes the z-score: L gets the mean back, while S and E are offsets and are
        // only scaled. With a stdev of 0, S and E become 0, so a non-negative threshold flags
        // nothing.
        for (int rowIndex = 0; rowIndex < nRows; rowIndex++) {
            for (int columnIndex = 0; columnIndex < nColumns; columnIndex++) {
                /**
                 * Transforming L back using z (=(x-mean)/stdev)
                 */
                outputL[rowIndex][columnIndex] = outputL[rowIndex][columnIndex] * stdev + mean;
                /**
                 * Resizing S & E to transformed sigma/stdev
                 */
                outputS[rowIndex][columnIndex] = outputS[rowIndex][columnIndex] * stdev;
                outputE[rowIndex][columnIndex] = outputE[rowIndex][columnIndex] * stdev;
            }
        }
        /**
         * Querying Anomalies
         */
        ArrayList<Integer> anomalies = new ArrayList<>();
        // Every flagged cell is recorded, including training cells and padding cells, in ascending
        // flat order; the seasonal check looks back through this list.
        ArrayList<Integer> detectedFlatIndices = new ArrayList<>();
        // Keyed by query-relative index; LinkedHashMap keeps the detection order.
        Map<Integer, Map<String, Double>> explanation = new LinkedHashMap<>();
        Map<Integer, Map<String, Double>> upperAnomalies = new LinkedHashMap<>();
        Map<Integer, Map<String, Double>> lowerAnomalies = new LinkedHashMap<>();
        Set<Integer> falsePositives = new HashSet<>();
        Set<Integer> seasonalFalsePositives = new HashSet<>();
        int previousIndex = -1;
        double expectedValue = 0;

        /*
         * Anomaly if Sparse component > threshold
         */
        for (int eachColumn = 0; eachColumn < nColumns; eachColumn++) {
            // Columns in the outer loop make flatIndex rise by one per step, which the look-back
            // checks depend on.
            for (int eachRow = 0; eachRow < nRows; eachRow++) {
                // The threshold is compared in data units, because S was rescaled by stdev above.
                if (Math.abs(outputS[eachRow][eachColumn]) > threshold) {
                    // This is the inverse of the column-wise fill: with 24 rows, cell (3, 4) is
                    // point 99, and with 80 training points it becomes query index 19.
                    int flatIndex = eachColumn * nRows + eachRow;
                    int anomalyIndex = flatIndex - trainingPoints;
                    detectedFlatIndices.add(flatIndex);
                    // Only points inside the query window, [trainingPoints, trainingPoints +
                    // queryPoints), go on to be scored.
                    if (!((flatIndex < (trainingPoints + queryPoints)) && (flatIndex >= trainingPoints))) {
                        continue;
                    }
                    // The fitted value is the low-rank part plus the error part.
                    expectedValue = outputL[eachRow][eachColumn] + outputE[eachRow][eachColumn];
                    if (differenced) {
                        // On a differenced series the fit is a step, so the previous raw value is
                        // added back; point 0 has no predecessor and uses itself.
                        expectedValue += (flatIndex == 0) ? inputArray[flatIndex] : inputArray[flatIndex - 1];
                    }

                    double significance;

                    // Points with fewer than recentPoints values before them get significance 0.
                    if (flatIndex < recentPoints) {
                        significance = 0;
                    } else {
                        // The window is the recentPoints values just before flatIndex, because the
                        // subList end is exclusive.
                        List<Double> recentPast = data.subList(flatIndex - recentPoints, flatIndex);
                        double[] recentPastData = recentPast.stream().mapToDouble(x -> x).toArray();
                        significance = getContextualSignificance(recentPastData);
                    }

                    double actualValue = inputArray[flatIndex];
                    // The value is positive when the actual falls below the expected: expected 200
                    // and actual 150 give 25. When the expected is 0 it is NaN, which fails every
                    // comparison below, so such a point is neither reported nor marked.
                    double deviationPercentage = ((expectedValue != 0)
                            ? ((expectedValue - actualValue) / expectedValue) * 100
                            : Double.NaN);
                    double absoluteDeviationPercentage = Math.abs(deviationPercentage);

                    // A filter of 0.1 keeps only deviations above 10 percent; the default of 0
                    // keeps any nonzero deviation.
                    if (absoluteDeviationPercentage > (filterAnomaliesBelow * 100)) {
                        anomalies.add(anomalyIndex);
                        Map<String, Double> predictions = new LinkedHashMap<>();

                        predictions.put("Expected", expectedValue);
                        predictions.put("Actual", actualValue);
                        predictions.put("Difference", Math.abs(expectedValue - actualValue));
                        predictions.put("DeviationPercentage", deviationPercentage);
                        predictions.put("ContextualSignificance", significance);

                        // Direction decides the map and each direction has its own filter; an
                        // actual equal to the expected lands in neither map but stays in
                        // anomalies.
                        if ((actualValue > expectedValue)
                                && (absoluteDeviationPercentage > (filterUpperAnomaliesBelow * 100))) {
                            // explanation gets a copy taken while the deviation is still signed;
                            // the direction maps then store its absolute value.
                            explanation.put(anomalyIndex, new LinkedHashMap<>(predictions));
                            predictions.put("DeviationPercentage", Math.abs(deviationPercentage));
                            upperAnomalies.put(anomalyIndex, predictions);
                        } else if ((actualValue < expectedValue)
                                && (absoluteDeviationPercentage > (filterLowerAnomaliesBelow * 100))) {
                            explanation.put(anomalyIndex, new LinkedHashMap<>(predictions));
                            predictions.put("DeviationPercentage", Math.abs(deviationPercentage));
                            lowerAnomalies.put(anomalyIndex, predictions);
                        }
                    }
                    /**
                     * Removing any Seasonal FP
                     */
                    if (leastSeason != -1) {
                        // The comparison is signed, so every point above its expected value, which
                        // has a negative deviation, is checked for a seasonal partner.
                        if (deviationPercentage < DROP_THRESHOLD) {
                            identifySeasonalFalsePositives(flatIndex, trainingPoints, frequency,
                                    detectedFlatIndices, seasonalFalsePositives, leastSeason);
                        }
                    }
                    /**
                     * Removing any Subsequent FP
                     */
                    previousIndex = anomalyIndex - 1;
                    // If the query point just before is already an anomaly and this deviation is
                    // under 75, this point is marked instead. For a run at 5, 6 and 7, the mark
                    // moves from 6 to 7, so 5 and 6 are kept and only 7 is dropped.
                    if (anomalies.contains(previousIndex) && deviationPercentage < 75) {
                        if (falsePositives.contains(previousIndex)) {
                            falsePositives.remove(previousIndex);
                        }
                        falsePositives.add(anomalyIndex);
                    }
                }
            }
        }
        // Seasonal marks join the run marks before any removal, so both are removed in one pass.
        falsePositives.addAll(seasonalFalsePositives);
        if (!falsePositives.isEmpty()) {
            for (Integer falsePositive : falsePositives) {
                // falsePositive is an Integer, so List.remove(Object) drops it by value rather
                // than by position.
                anomalies.remove(falsePositive);
                explanation.remove(falsePositive);
                if (upperAnomalies.containsKey(falsePositive)) {
                    upperAnomalies.remove(falsePositive);
                }
                if (lowerAnomalies.containsKey(falsePositive)) {
                    lowerAnomalies.remove(falsePositive);
                }
            }
        }

        QueryResult queryResult = new QueryResult().setDifferenced(differenced).setErrorMatrix(outputE)
                .setLowRankMatrix(outputL).setSparseMatrix(outputS).setAnomalies(anomalies)
                .setExplanation(explanation).setUpperAnomalies(upperAnomalies).setLowerAnomalies(lowerAnomalies);
        return queryResult;
    }

    /**
     * Column Wise Matrix conversion of Vector
     * 
     * @param x
     * @param rows
     * @param cols
     * @return
     */
    private double[][] VectorToMatrix(double[] x, int rows, int cols) {

        // Column-wise: with 4 rows, element 5 goes to row 1, column 1. Cells beyond x.length stay
        // 0.
        double[][] input2DArray = new double[rows][cols];
        IntStream.range(0, x.length).forEachOrdered(n -> {
            int i = n % rows;
            int j = n / rows;
            input2DArray[i][j] = x[n];
        });
        return input2DArray;
    }


    /**
     * Marks anomalies exactly one season apart as seasonal false positives
     * 
     * @param currentDetectedFlatIndex
     * @param trainingPoints
     * @param frequency
     * @param detectedFlatIndices
     * @param seasonalFalsePositives
     * @param leastSeason
     */
    private void identifySeasonalFalsePositives(int currentDetectedFlatIndex, int trainingPoints,
            int frequency, List<Integer> detectedFlatIndices, Set<Integer> seasonalFalsePositives,
            int leastSeason) {
        // The list already holds the current index, so a size of 1 means there is nothing earlier
        // to pair with.
        if (detectedFlatIndices.size() == 1) {
            return;
        }
        // A season shorter than leastSeason is not trusted for pairing.
        if (frequency < leastSeason) {
            return;
        }
        // With frequency 24 and 100 training points, an earlier hit at 106 and the current one at
        // 130 mark query indices 6 and 30. An earlier hit inside training is not marked, but the
        // current one still is.
        for (Integer previousAnomaly : detectedFlatIndices) {
            if ((currentDetectedFlatIndex - previousAnomaly) == frequency) {
                if (previousAnomaly >= trainingPoints) {
                    seasonalFalsePositives.add(previousAnomaly - trainingPoints);
                }
                seasonalFalsePositives.add(currentDetectedFlatIndex - trainingPoints);
            }
        }
    }


    /**
     * Returns the normal CDF, in [0,1], of the last value in the window. Mean and variance are
     * taken over the first length - 1 values, using begin and length arguments. A window of 10
     * uses indices 0 to 8.
     */
    private double getContextualSignificance(double[] datapoints) {
        double significance = 0;
        // The last value is the one tested and is kept out of the mean and variance.
        int distributionSize = datapoints.length - 1;
        double mean = StatUtils.mean(datapoints, 0, distributionSize);
        double stdev = Math.sqrt(StatUtils.variance(datapoints, mean, 0, distributionSize));
        // A flat window cannot place the value on a distribution, so it reports 0.
        if (stdev == 0) {
            return 0;
        }
        NormalDistribution distribution = new NormalDistribution(mean, stdev);
        // A result near 1 means the tested value sits high relative to the window, and a result
        // near 0 means it sits low.
        significance = distribution.cumulativeProbability(datapoints[distributionSize]);
        return significance;
    }

    /**
     * Returns learnPoints as strings, with each reported anomaly replaced by its fitted estimate
     * rounded to two decimals. The indices in queryResult are relative to the query start, so they
     * are shifted by learnPoints.size() - nextLearnWindow. The mapping matches detectOutlier only
     * when its trainingPoints equaled that value and its matrices were built from learnPoints.
     */
    protected List<String> replaceAnomalies(List<Double> learnPoints, QueryResult queryResult,
            int nextLearnWindow) {
        boolean differenced = queryResult.isDifferenced();
        int previousTrainPoints = learnPoints.size() - nextLearnWindow;
        List<String> anomaliesReplaced = new ArrayList<>();
        for (double eachLearnPoint : learnPoints) {
            anomaliesReplaced.add(String.valueOf(eachLearnPoint));
        }
        List<Integer> detectedIndices = queryResult.getAnomalies();
        if (!detectedIndices.isEmpty()) {
            double[][] l = queryResult.getLowRankMatrix();
            double[][] e = queryResult.getErrorMatrix();
            int rowDimension = l.length;
            int flatIndex = 0, row = 0, column = 0;
            double estimate = 0;
            for (int eachDetectedIndex : detectedIndices) {
                flatIndex = previousTrainPoints + eachDetectedIndex;
                // The row count of L gives the same column-wise mapping as VectorToMatrix: with 24
                // rows, flat index 99 is row 3, column 4.
                row = flatIndex % rowDimension;
                column = flatIndex / rowDimension;
                // The estimate is formed the same way as the expected value in detectOutlier,
                // including the add-back on a differenced series.
                estimate = l[row][column] + e[row][column];
                if (differenced) {
                    estimate += (flatIndex == 0) ? learnPoints.get(flatIndex) : learnPoints.get(flatIndex - 1);
                }
                
                anomaliesReplaced.set(flatIndex,
                        String.valueOf(MathUtils.twoDecimalFormat(estimate)));
            }
        }

        return anomaliesReplaced;
    }

    /**
     * Function to maintain a defined sliding window above which a FIFO operation is
     * performed
     * 
     * @param dataList
     * @param window
     * @return
     */
    protected static int windowProcess(List<String> dataList, int window) {
        // Drops points from the front until at most window remain and returns how many were
        // dropped: 105 points with a window of 100 drop 5. A null list returns 0.
        int popWindow = 0;
        try {
            while (dataList.size() > window) {
                popWindow++;
                dataList.remove(0);
            }
            return popWindow;
        } catch (NullPointerException nPException) {
            return 0;
        }
    }
}
