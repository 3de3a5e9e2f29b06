/*
 * Holds the settings for the outlier detector, each starting at a default value. A static table
 * maps each accepted JSON key to a lambda that parses a string value and calls the matching
 * setter. The JSON constructor passes that table to the inherited setCustomAlgorithmParamValues,
 * and toJSON writes every field back under the same keys as strings, so a written object can be
 * read back. Setters return this for chaining, and the window, queryPoints and three filter
 * setters reject out-of-range values with a BAD_REQUEST MLException.
 */
package com.norvatia.ml.algo.anomalydetection.rpca;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class RPCAParameters extends AlgorithmParameters {

	// default values

	private boolean doADFT = true;
	private boolean forceDiff = false;
	private boolean retain = true;
	private boolean smoothen = true;
	private int window = 4096;
	private int seasonalSplit = 0;
	private int seasonKey = 0;
	private int leastSeason = 7;
	private int recentPoints = 5;
	/**
	 * Stays 0 only while never set, because setQueryPoints refuses anything below 1.
	 */
	private int queryPoints = 0;
	private double threshold = 0;
	private double filterAnomaliesBelow = 0;
	private double filterLowerAnomaliesBelow = 0;
	private double filterUpperAnomaliesBelow = 0;
	/**
	 * Starts as an empty mutable list; the getter hands out this same instance, so changes made
	 * through it change this object.
	 */
	private List<String> appendList = new ArrayList<>();

	/**
	 * Its keys are the only parameter names the JSON constructor can map to a setter, and
	 * getParametersName exposes them.
	 */
	private static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;
	/**
	 * init mapping of RPCA algorithm parameter names with their corresponding
	 * setter method.
	 */
	static {
		// Holds fifteen entries, one per field below.
		Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<>(15);

		// Boolean.parseBoolean gives true only for "true" in any letter case; any other text, such
		// as "yes" or "1", silently becomes false.
		tempReferenceMap.put("doADFT", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj)
				.setDoADFT(Boolean.parseBoolean(paramValue)));

		tempReferenceMap.put("forceDiff", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj)
				.setForceDiff(Boolean.parseBoolean(paramValue)));

		tempReferenceMap.put("retain", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj)
				.setRetain(Boolean.parseBoolean(paramValue)));

		tempReferenceMap.put("smoothen", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj)
				.setSmoothen(Boolean.parseBoolean(paramValue)));

		// Integer.parseInt throws NumberFormatException on text such as "4096.0" before the
		// setter's range check is reached.
		tempReferenceMap.put("window", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj)
				.setWindow(Integer.parseInt(paramValue)));

		tempReferenceMap.put("seasonalSplit", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj)
				.setSeasonalSplit(Integer.parseInt(paramValue)));

		tempReferenceMap.put("seasonKey", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj)
				.setSeasonKey(Integer.parseInt(paramValue)));

		tempReferenceMap.put("leastSeason", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj)
				.setLeastSeason(Integer.parseInt(paramValue)));

		tempReferenceMap.put("recentPoints", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj)
				.setRecentPoints(Integer.parseInt(paramValue)));

		tempReferenceMap.put("queryPoints", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj)
				.setQueryPoints(Integer.parseInt(paramValue)));

		// Double.parseDouble also accepts forms such as "1e-3" and "NaN", and this setter does no
		// range check.
		tempReferenceMap.put("threshold", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj)
				.setThreshold(Double.parseDouble(paramValue)));

		tempReferenceMap.put("filterAnomaliesBelow", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj)
				.setFilterAnomaliesBelow(Double.parseDouble(paramValue)));

		tempReferenceMap.put("filterLowerAnomaliesBelow", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj)
				.setFilterLowerAnomaliesBelow(Double.parseDouble(paramValue)));

		tempReferenceMap.put("filterUpperAnomaliesBelow", (algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj)
				.setFilterUpperAnomaliesBelow(Double.parseDouble(paramValue)));

		// The value must itself be JSON array text, for example ["a","b"]; otherwise the JSONArray
		// constructor throws JSONException.
		tempReferenceMap.put("appendList",
				(algoParamObj, paramValue) -> ((RPCAParameters) algoParamObj).setAppendList(Utils.getListData(new JSONArray(paramValue))));

		// Make map immutable
		PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);
	}

	/**
	 * Keeps every default; fields can then be set through the chained setters.
	 */
	public RPCAParameters() {

	}

	/**
	 * Which keys are read and how failures surface depends on the inherited
	 * setCustomAlgorithmParamValues, which receives the setter table.
	 */
	public RPCAParameters(final JSONObject algorithmParamsJson) throws MLException {
		setCustomAlgorithmParamValues(algorithmParamsJson, PARAMS_SETTER_MAP);
	}

	public boolean doADFT() {
		return doADFT;
	}

	public RPCAParameters setDoADFT(boolean doADFT) {
		this.doADFT = doADFT;
		return this;
	}

	public boolean isForceDiff() {
		return forceDiff;
	}

	public RPCAParameters setForceDiff(boolean forceDiff) {
		this.forceDiff = forceDiff;
		return this;
	}

	public boolean retain() {
		return retain;
	}

	public RPCAParameters setRetain(boolean retain) {
		this.retain = retain;
		return this;
	}

	public boolean smoothen() {
		return smoothen;
	}

	public RPCAParameters setSmoothen(boolean smoothen) {
		this.smoothen = smoothen;
		return this;
	}

	public int getWindow() {
		return window;
	}

	/**
	 * Only negative values are rejected, so 0 is stored; for example -1 throws and 0 passes.
	 */
	public RPCAParameters setWindow(int window) throws MLException {
		if (window < 0) {
			throw new MLException(StatusCode.BAD_REQUEST, "Window size cannot be less than or equal to zero", null);
		}
		this.window = window;
		return this;
	}

	public int getSeasonalSplit() {
		return seasonalSplit; // NOSONAR
	}

	public RPCAParameters setSeasonalSplit(int seasonalSplit) { // NOSONAR
		this.seasonalSplit = seasonalSplit; // NOSONAR
		return this;
	}

	public int getSeasonKey() {
		return seasonKey;
	}

	public RPCAParameters setSeasonKey(int seasonKey) {
		this.seasonKey = seasonKey;
		return this;
	}

	public int getLeastSeason() {
		return leastSeason;
	}

	public RPCAParameters setLeastSeason(int leastSeason) {
		this.leastSeason = leastSeason;
		return this;
	}

	public int getRecentPoints() {
		return recentPoints;
	}

	public RPCAParameters setRecentPoints(int recentPoints) {
		this.recentPoints = recentPoints;
		return this;
	}

	public int getQueryPoints() {
		return queryPoints;
	}

	/**
	 * The smallest accepted value is 1, so the default 0 can never be set back once replaced.
	 */
	public RPCAParameters setQueryPoints(int queryPoints) throws MLException {
		if (queryPoints < 1) {
			throw new MLException(StatusCode.BAD_REQUEST, "Atleast one point must be used as query!", null);
		}
		this.queryPoints = queryPoints;
		return this;
	}

	public double getThreshold() {
		return threshold;
	}

	public RPCAParameters setThreshold(double threshold) {
		this.threshold = threshold;
		return this;
	}

	public double getFilterAnomaliesBelow() {
		return filterAnomaliesBelow;
	}

	/**
	 * Negative values throw; 0, the default, is accepted.
	 */
	public RPCAParameters setFilterAnomaliesBelow(double filterAnomaliesBelow) throws MLException {
		if (filterAnomaliesBelow < 0) {
			throw new MLException(StatusCode.BAD_REQUEST, "Filter lower bound cannot be less than zero", null);
		}
		this.filterAnomaliesBelow = filterAnomaliesBelow;
		return this;
	}

	public double getFilterLowerAnomaliesBelow() {
		return filterLowerAnomaliesBelow;
	}

	public RPCAParameters setFilterLowerAnomaliesBelow(double filterLowerAnomaliesBelow) throws MLException {
		if (filterLowerAnomaliesBelow < 0) {
			throw new MLException(StatusCode.BAD_REQUEST, "Filter lower bound cannot be less than zero", null);
		}
		this.filterLowerAnomaliesBelow = filterLowerAnomaliesBelow;
		return this;
	}

	public double getFilterUpperAnomaliesBelow() {
		return filterUpperAnomaliesBelow;
	}

	public RPCAParameters setFilterUpperAnomaliesBelow(double filterUpperAnomaliesBelow) throws MLException {
		if (filterUpperAnomaliesBelow < 0) {
			throw new MLException(StatusCode.BAD_REQUEST, "Filter lower bound cannot be less than zero", null);
		}
		this.filterUpperAnomaliesBelow = filterUpperAnomaliesBelow;
		return this;
	}

	/**
	 * Returns the stored list itself, not a copy.
	 */
	public List<String> getAppendList() {
		return appendList; // NOSONAR
	}

	/**
	 * Stores the given reference as is, so later changes to the caller's list show up here.
	 */
	public RPCAParameters setAppendList(List<String> list) {
		this.appendList = list; // NOSONAR
		return this;
	}

	/**
	 * The returned set is a view of the unmodifiable map, so add or remove calls on it throw
	 * UnsupportedOperationException.
	 */
	public static Set<String> getParametersName() {
		return PARAMS_SETTER_MAP.keySet();
	}

	/**
	 * Numbers are written in String.valueOf form, so threshold 0 becomes "0.0" and window 4096
	 * becomes "4096", both of which the parsers in the setter table accept. Passing null for
	 * queryPoints makes org.json drop that key instead of storing a null value.
	 */
	@Override
	public JSONObject toJSON() {

		// Every value is written as a string, and appendList as JSON array text. This lets the
		// string-parsing entries in the setter map read the object back. queryPoints is left out
		// while unset (0), which its setter refuses.
		return new JSONObject().put("doADFT", String.valueOf(doADFT)).put("forceDiff", String.valueOf(forceDiff))
				.put("retain", String.valueOf(retain)).put("smoothen", String.valueOf(smoothen))
				.put("window", String.valueOf(window)).put("seasonalSplit", String.valueOf(seasonalSplit))
				.put("seasonKey", String.valueOf(seasonKey)).put("leastSeason", String.valueOf(leastSeason))
				.put("recentPoints", String.valueOf(recentPoints)).put("queryPoints", queryPoints > 0 ? String.valueOf(queryPoints) : null)
				.put("threshold", String.valueOf(threshold))
				.put("filterAnomaliesBelow", String.valueOf(filterAnomaliesBelow))
				.put("filterLowerAnomaliesBelow", String.valueOf(filterLowerAnomaliesBelow))
				.put("filterUpperAnomaliesBelow", String.valueOf(filterUpperAnomaliesBelow))
				.put("appendList", Utils.getJSONArray(appendList).toString());
	}
}
