/*
 * Wraps an explanation, such as the object with currentPredictions and proofs that the outage
 * predictor builds, and serves it as a one-element JSON array under the key "explanation".
 */
package com.norvatia.ml.timeseries.outageprediction;

import com.norvatia.ml.wrapper.api.query.QueryResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryResult implements QueryResponse {
	
	private JSONObject explanation = null;
	
	protected QueryResult(JSONObject explanation) {
		this.explanation = explanation;
	}

	protected JSONObject getExplanation() { return explanation; }
	
	protected void setExplanation(JSONObject explanation) { this.explanation = explanation; }
	
	/**
	 * Builds a fresh array on each call, so the output follows the latest setExplanation value.
	 */
	public JSONArray toJSON() {
		return new JSONArray().put(new JSONObject().put("explanation",explanation));
	}

}
