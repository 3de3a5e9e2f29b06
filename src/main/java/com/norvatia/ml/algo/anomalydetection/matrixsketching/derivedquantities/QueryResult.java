/*
 * Wraps the query's map of flagged keys to their raw values and serializes it as a one-element
 * array holding an "outliers" object.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching.derivedquantities;

import com.norvatia.ml.wrapper.api.query.QueryResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryResult implements QueryResponse {

	private JSONObject	explanation	= null;

	protected QueryResult(JSONObject explanation) {
		this.explanation = explanation;
	}

	protected JSONObject getExplanation() {

		return explanation;
	}

	protected void setExplanation(JSONObject explanation) {

		this.explanation = explanation;
	}

	@Override
	public JSONArray toJSON() {

		// An empty map still yields one element, holding an empty outliers object.
		return new JSONArray().put(new JSONObject().put("outliers", explanation));
	}
}
