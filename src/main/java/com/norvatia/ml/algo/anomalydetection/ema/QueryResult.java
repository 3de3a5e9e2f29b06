package com.norvatia.ml.algo.anomalydetection.ema;

import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.util.JsonConverstionUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class implements the QueryResponse interface which is the result of all query predictions.
 */
public class QueryResult implements QueryResponse {
    /**
     * List of anomalies predicted
     */
    private List<Map<Integer, Map<String, String>>> anomalies;
    /**
     * Used only when anomalies is null.
     */
    private double[] onTheFlyResult;

    public QueryResult() {
    }

    /**
     * Constructs an query result that contains predictions using the {@code anomalies}
     */
    public QueryResult(List<Map<Integer, Map<String, String>>> anomalies) {
        this.anomalies = anomalies;
    }

    /**
     * Gets the anomalies.
     *
     * @return The anomalies
     */
    public List<Map<Integer, Map<String, String>>> getAnomalies() {
        return anomalies;
    }

    /**
     * Returns this so calls can be chained.
     */
    public QueryResult setAnomalies(List<Map<Integer, Map<String, String>>> anomalies) {
        this.anomalies = anomalies;
        return this;
    }

    public double[] getOnTheFlyResult() {
        return onTheFlyResult;
    }

    public QueryResult setOnTheFlyResult(double[] onTheFlyResult) {
        this.onTheFlyResult = onTheFlyResult;
        return this;
    }

    public JSONArray toJSON() {
        JSONObject jsonObject = new JSONObject();

        // anomalies takes precedence over onTheFlyResult. If both are null, Arrays.toString yields
        // "null". The result is always a one-element array.
        if (anomalies != null) {
            jsonObject.put("anomalies", JsonConverstionUtils.listToJson(anomalies));
        } else {
            jsonObject.put("ema", Arrays.toString(onTheFlyResult));
        }

        return new JSONArray().put(jsonObject);

    }

}
