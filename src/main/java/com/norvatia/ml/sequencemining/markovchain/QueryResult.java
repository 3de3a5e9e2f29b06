/*
 * Wraps a map from each key to its PatternAnalysis as a QueryResponse, so a pattern query can be
 * returned and serialized.
 */
package com.norvatia.ml.sequencemining.markovchain;

import com.norvatia.ml.wrapper.api.query.QueryResponse;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryResult implements QueryResponse {
	private HashMap<String, PatternAnalysis> analysisReport = null;
	
	protected QueryResult (HashMap<String, PatternAnalysis> analysisReport) {
		this.analysisReport = analysisReport;
	}
	
	public HashMap<String, PatternAnalysis> getAnalysisReport() {
		return analysisReport;
	}
	
	protected void setAnalysisReport (HashMap<String, PatternAnalysis> analysisReport) {
		this.analysisReport = analysisReport;
	}
	
	public JSONArray toJSON() {
		// Yields a one-element array whose single object has one entry per map key, each analysis
		// written through its bean getters.
		return new JSONArray().put(new JSONObject(analysisReport));
	}
}
