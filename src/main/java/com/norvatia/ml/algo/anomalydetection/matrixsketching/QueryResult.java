/*
 * Holds the outcome of one anomaly query: a concept-drift flag, the indices judged normal or
 * anomalous, and optional per-index explanations in a flat or a nested form. Setters return the
 * same instance so calls can be chained, and toJSON turns the current state into a one-element
 * JSON array.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.util.JsonConverstionUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryResult implements QueryResponse {

  private boolean conceptDriftIdentified = false;
  private List<Integer> normalIndices = null;
  private List<Integer> anomalyIndices = null;
  private Map<Integer, Map<String, Double>> explanation = null;
  private Map<Integer, Map<String, Map<String, Map<String, Double>>>> deepExplanation = null;

  public QueryResult() {
  }

  /**
   * Stores the given lists and maps by reference, so later changes made by the caller show up in
   * this result.
   */
  protected QueryResult(boolean conceptDriftIdentified, List<Integer> normalIndices,
      List<Integer> anomalyIndices, Map<Integer, Map<String, Double>> explanation,
      Map<Integer, Map<String, Map<String, Map<String, Double>>>> deepExplanation) {
    this.conceptDriftIdentified = conceptDriftIdentified;
    this.normalIndices = normalIndices;
    this.anomalyIndices = anomalyIndices;
    this.explanation = explanation;
    this.deepExplanation = deepExplanation;
  }

  public boolean isConceptDriftIdentified() {
    return conceptDriftIdentified;
  }

  /**
   * Returning this allows chaining, for example new
   * QueryResult().setConceptDriftIdentified(true).setAnomalyIndices(indices).
   */
  public QueryResult setConceptDriftIdentified(boolean conceptDriftIdentified) {
    this.conceptDriftIdentified = conceptDriftIdentified;
    return this;
  }

  public List<Integer> getNormalIndices() {
    return normalIndices;
  }

  public QueryResult setNormalIndices(List<Integer> normalIndices) {
    this.normalIndices = normalIndices;
    return this;
  }

  public List<Integer> getAnomalyIndices() {
    return anomalyIndices;
  }

  public QueryResult setAnomalyIndices(List<Integer> anomalyIndices) {
    this.anomalyIndices = anomalyIndices;
    return this;
  }

  public Map<Integer, Map<String, Double>> getExplanation() {
    return explanation;
  }

  public QueryResult setExplanation(Map<Integer, Map<String, Double>> explanation) {
    this.explanation = explanation;
    return this;
  }

  public Map<Integer, Map<String, Map<String, Map<String, Double>>>> getDeepExplanation() {
    return deepExplanation;
  }

  public QueryResult setDeepExplanation(Map<Integer, Map<String, Map<String, Map<String, Double>>>> deepExplanation) {
	this.deepExplanation = deepExplanation;
	return this;
  }
 
  public JSONArray toJSON() throws JSONException {
	// The drift flag is written as the string "true" or "false", not as a JSON boolean, so readers
	// must compare strings.
	JSONObject jsonObject =
	    new JSONObject()
	    .put("conceptDriftIdentified", String.valueOf(this.conceptDriftIdentified))
	    .put("anomalyIndices", JsonConverstionUtils.listToJson(anomalyIndices))
	    .put("normalIndices", JsonConverstionUtils.listToJson(normalIndices));
	// Both explanation forms share the key "explanation". If both are set, only the flat one is
	// written. If neither is set, the key is left out.
	if (explanation != null) jsonObject.put("explanation", new JSONObject(explanation));
	else if (deepExplanation != null) jsonObject.put("explanation", new JSONObject(deepExplanation));
	return new JSONArray().put(jsonObject);
  }


}
