/*
 * Carries the output of one detectOutlier run: the three rescaled matrices, query-relative anomaly
 * indices and three per-index maps of expected, actual, difference, deviation and significance.
 * Each setter stores the given reference and returns this, so detectOutlier builds the object in
 * one chained expression. setDifferenced is protected, so only this package or subclasses can set
 * the flag that replaceAnomalies reads to add back the previous value. toJSON emits only the
 * indices and the three maps, as one object inside a one-element array; the matrices and the flag
 * are left out.
 */
package com.norvatia.ml.algo.anomalydetection.rpca;

import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.util.JsonConverstionUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryResult implements QueryResponse {

    private boolean differenced = false;
    private double[][] lowRankMatrix = null;
    private double[][] sparseMatrix = null;
    private double[][] errorMatrix = null;
    /**
     * Indices count from the first query point, not from the start of the series.
     */
    private List<Integer> anomalies;
    /**
     * Holds a signed DeviationPercentage that is positive when the actual is below the expected;
     * the direction maps hold absolute values.
     */
    private Map<Integer, Map<String, Double>> explanation = null;
    private Map<Integer, Map<String, Double>> lowerAnomalies = null;
    private Map<Integer, Map<String, Double>> upperAnomalies = null;

    /**
     * Tells readers of the matrices whether estimates need the previous raw value added back.
     */
    public boolean isDifferenced() {
        return differenced;
    }

    protected QueryResult setDifferenced(boolean differenced) {
        this.differenced = differenced;
        return this;
    }

    public double[][] getLowRankMatrix() {
        return lowRankMatrix;
    }

    /**
     * The array is stored as given, not copied, so later changes to it show through this result.
     */
    public QueryResult setLowRankMatrix(double[][] lowRankMatrix) {
        this.lowRankMatrix = lowRankMatrix;
        return this;
    }

    public double[][] getSparseMatrix() {
        return sparseMatrix;
    }

    public QueryResult setSparseMatrix(double[][] sparseMatrix) {
        this.sparseMatrix = sparseMatrix;
        return this;
    }

    public double[][] getErrorMatrix() {
        return errorMatrix;
    }

    public QueryResult setErrorMatrix(double[][] errorMatrix) {
        this.errorMatrix = errorMatrix;
        return this;
    }

    public List<Integer> getAnomalies() {
        return anomalies;
    }

    public QueryResult setAnomalies(List<Integer> anomalies) {
        this.anomalies = anomalies;
        return this;
    }

    public Map<Integer, Map<String, Double>> getExplanation() {
        return explanation;
    }

    public QueryResult setExplanation(Map<Integer, Map<String, Double>> explanation) {
        this.explanation = explanation;
        return this;
    }

    public Map<Integer, Map<String, Double>> getLowerAnomalies() {
        return lowerAnomalies;
    }

    public QueryResult setLowerAnomalies(Map<Integer, Map<String, Double>> lowerAnomalies) {
        this.lowerAnomalies = lowerAnomalies;
        return this;
    }

    public Map<Integer, Map<String, Double>> getUpperAnomalies() {
        return upperAnomalies;
    }

    public QueryResult setUpperAnomalies(Map<Integer, Map<String, Double>> upperAnomalies) {
        this.upperAnomalies = upperAnomalies;
        return this;
    }

    /**
     * Maps with no entries come from the LinkedHashMaps that detectOutlier always sets; a result
     * built by hand may still hold null here.
     */
    @Override
    public JSONArray toJSON() throws JSONException {
        return new JSONArray()
                .put(new JSONObject()
                        .put("anomaliesIndices", JsonConverstionUtils.listToJson(anomalies))
                        .put("explanation", JsonConverstionUtils.mapToJson(explanation))
                        .put("upperAnomalies", JsonConverstionUtils.mapToJson(upperAnomalies))
                        .put("lowerAnomalies", JsonConverstionUtils.mapToJson(lowerAnomalies)));
    }
}
