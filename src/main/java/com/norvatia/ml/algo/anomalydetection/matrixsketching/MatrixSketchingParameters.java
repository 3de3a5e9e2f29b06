/*
 * Holds the settings for a streaming matrix-sketching anomaly detector, and every field starts
 * with a default. The typed constructor applies its five values through the setters, so the
 * positive-value check on criterionValue still runs. The JSON constructor passes the incoming
 * object and the static name-to-setter map to the inherited setCustomAlgorithmParamValues. Each
 * lambda in that map parses one string value into its field. toJSON writes the same keys back,
 * mostly as strings.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatrixSketchingParameters extends AlgorithmParameters {
  private boolean deepExplain = false;
  private boolean retrain = false;
  private boolean querySyncWithGranularity = false;
  private boolean customSplit = false;
  private boolean driftInFeatureSpace = false;
  private boolean restartConceptDriftTracking = false;
  private boolean preScale = true;

  private int cdIdentificationWindow = 288;
  /**
   * Starts at 0.0, which setCriterionValue rejects, so only the no-argument constructor, or a JSON
   * object without this key, leaves it at zero.
   */
  private double criterionValue = 0.0;
  private double conceptDriftTolerance = 0.75;

  private long timestamp = 0;
  /**
   * Has no initializer, so it is 0 until setTag or the "tag" key sets it.
   */
  private long tag;
  private String timeZoneId = "PST";
  /**
   * setPastWeek stores the caller's list reference as given, so a null passed to the typed
   * constructor replaces this empty list.
   */
  private List<String> pastWeek = new ArrayList<>();

  private StreamingAnomalyDetector.MatrixSketchingType sketchingAlgorithm = StreamingAnomalyDetector.MatrixSketchingType.SKETCH_UPDATE;
  private StreamingAnomalyDetector.MatrixSketchingCriterion criterion = StreamingAnomalyDetector.MatrixSketchingCriterion.AUTO_SET_THRESHOLD;
  private StreamingAnomalyDetector.Granularity currentGranularity = StreamingAnomalyDetector.Granularity.STATIC;
  /**
   * Starts as the single value STATIC; setGranularities replaces the whole set rather than adding
   * to it.
   */
  private HashSet<StreamingAnomalyDetector.Granularity> granularities = new HashSet<>(Arrays.asList(StreamingAnomalyDetector.Granularity.STATIC));

  private JSONArray attributeOrder = new JSONArray();

  /**
   * Runs the setters in order, so a criterionValue of 0.0 or -1 throws MLException with
   * BAD_REQUEST after the first three fields are already set. Fields not listed here keep their
   * defaults.
   */
  public MatrixSketchingParameters(final boolean deepExplain, final StreamingAnomalyDetector.MatrixSketchingType type, final StreamingAnomalyDetector.MatrixSketchingCriterion criterion, final double criterionValue, final List<String> pastWeek
  ) throws MLException {
    this.setDeepExplain(deepExplain);
    this.setSketchingAlgorithm(type);
    this.setCriterion(criterion);
    this.setCriterionValue(criterionValue);
    this.setPastWeek(pastWeek);
  }

  /**
   * The lambdas can throw NumberFormatException for bad numbers, and IllegalArgumentException for
   * enum names they do not know. criterionValue also throws MLException when it is not positive.
   */
  public MatrixSketchingParameters(final JSONObject algorithmParamsJson) throws MLException {
    setCustomAlgorithmParamValues(algorithmParamsJson, PARAMS_SETTER_MAP);
  }

  /**
   * Keeps every default, including criterionValue at 0.0, which toJSON then leaves out.
   */
  public MatrixSketchingParameters() {

  }

  public boolean isDeepExplain() {
    return deepExplain;
  }

  public void setDeepExplain(final boolean deepExplain) {
    this.deepExplain = deepExplain;
  }
  public boolean isRetrain() {
    return retrain;
  }

  public void setRetrain(final boolean retrain) {
    this.retrain = retrain;
  }

  public boolean isQuerySyncWithGranularity() {
    return querySyncWithGranularity;
  }

  public void setQuerySyncWithGranularity(final boolean querySyncWithGranularity) {
    this.querySyncWithGranularity = querySyncWithGranularity;
  }

  public boolean isCustomSplit() {
    return customSplit;
  }

  public void setCustomSplit(final boolean customSplit) {
    this.customSplit = customSplit;
  }
  public boolean isDriftInFeatureSpace() {
    return driftInFeatureSpace;
  }

  public void setDriftInFeatureSpace(final boolean driftInFeatureSpace) {
    this.driftInFeatureSpace = driftInFeatureSpace;
  }

  public boolean restartConceptDriftTracking() {
    return restartConceptDriftTracking;
  }

  public void setRestartConceptDriftTracking(final boolean restartConceptDriftTracking) {
    this.restartConceptDriftTracking = restartConceptDriftTracking;
  }

  public boolean preScale() {
    return preScale;
  }

  public void setPreScale(final boolean preScale) {
    this.preScale = preScale;
  }

  public int getCDIdentificationWindow() {
    return cdIdentificationWindow;
  }

  public void setCDIdentificationWindow(final int cdIdentificationWindow) {
    this.cdIdentificationWindow = cdIdentificationWindow;
  }

  public double getCriterionValue() {
    return criterionValue;
  }

  public void setCriterionValue(final double criterionValue) throws MLException {
    // Only strictly positive values pass: 0.5 is stored, while 0.0 and -2.0 throw.
    if (criterionValue <= 0.0) {
      throw new MLException(
          StatusCode.BAD_REQUEST, "Criterion value cannot be less than or equal to zero", null);
    }
    this.criterionValue = criterionValue;
  }

  public double getConceptDriftTolerance() {
    return conceptDriftTolerance;
  }

  public void setConceptDriftTolerance(final double conceptDriftTolerance) throws MLException {
    this.conceptDriftTolerance = conceptDriftTolerance;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(final long timestamp) {
    this.timestamp = timestamp;
  }

  public String getTimeZoneId() {
    return timeZoneId;
  }

  public void setTimeZoneId(final String timeZoneId) throws MLException {
    this.timeZoneId = timeZoneId;
  }

  /**
   * Returns the stored list itself, so a caller that changes it changes this object's state.
   */
  public List<String> getPastWeek() {
    return pastWeek;
  }

  public void setPastWeek(final List<String> pastWeek) {
    this.pastWeek = pastWeek;
  }

  public StreamingAnomalyDetector.MatrixSketchingType getSketchingAlgorithm() {
    return sketchingAlgorithm;
  }

  public void setSketchingAlgorithm(final StreamingAnomalyDetector.MatrixSketchingType sketchingAlgorithm) {
    this.sketchingAlgorithm = sketchingAlgorithm;
  }

  public StreamingAnomalyDetector.MatrixSketchingCriterion getCriterion() {
    return criterion;
  }

  public void setCriterion(final StreamingAnomalyDetector.MatrixSketchingCriterion criterion) {
    this.criterion = criterion;
  }

  public StreamingAnomalyDetector.Granularity getCurrentGranularity() {
    return currentGranularity;
  }

  public void setCurrentGranularity(final StreamingAnomalyDetector.Granularity currentGranularity) {
    this.currentGranularity = currentGranularity;
  }

  /**
   * Returns the live set, not a copy.
   */
  public HashSet<StreamingAnomalyDetector.Granularity> getGranularities() {
    return granularities;
  }

  /**
   * The field is replaced before the loop, so an unknown name throws part-way and leaves only the
   * names read before it. With ["STATIC", <unknown>] the set ends as {STATIC}. An empty array
   * gives an empty set, and a non-string element makes getString throw JSONException.
   */
  public void setGranularities(final JSONArray granularities) {
    this.granularities = new HashSet<>();
    for (int eachGranularity = 0; eachGranularity < granularities.length(); eachGranularity++) {
      this.granularities.add(StreamingAnomalyDetector.Granularity.valueOf(granularities.getString(eachGranularity)));
    }
  }

  public JSONArray getAttributeOrder() {
    return attributeOrder;
  }

  public void setAttributeOrder(final JSONArray attributeOrder) {
    this.attributeOrder = attributeOrder;
  }

  /**
   * Returns the key set of the unmodifiable map: the 18 parameter names the JSON constructor can
   * apply. Callers cannot add to it.
   */
  public static Set<String> getParametersName() {
    return PARAMS_SETTER_MAP.keySet();
  }

  public long getTag() {
    return tag;
  }

  public void setTag(long tag) {
    this.tag = tag;
  }

  // Maps each JSON parameter name to the setter that parses and applies its string value.
  private static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;
  static {
    Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<>(18);
    // Each lambda casts its target to MatrixSketchingParameters, so the map works only on
    // instances of this class. Boolean.parseBoolean gives true only for "true" in any letter case,
    // so "yes" or "1" quietly set false.
    tempReferenceMap.put("deepExplain", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setDeepExplain(Boolean.parseBoolean(paramValue)));
    tempReferenceMap.put("retrain", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setRetrain(Boolean.parseBoolean(paramValue)));
    tempReferenceMap.put("querySyncWithGranularity", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setQuerySyncWithGranularity(Boolean.parseBoolean(paramValue)));
    tempReferenceMap.put("customSplit", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setCustomSplit(Boolean.parseBoolean(paramValue)));
    tempReferenceMap.put("driftInFeatureSpace", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setDriftInFeatureSpace(Boolean.parseBoolean(paramValue)));
    tempReferenceMap.put("restartConceptDriftTracking", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setRestartConceptDriftTracking(Boolean.parseBoolean(paramValue)));
    // Integer.parseInt needs a whole number, so "288.0" throws NumberFormatException.
    tempReferenceMap.put("cdIdentificationWindow", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setCDIdentificationWindow(Integer.parseInt(paramValue)));
    // Goes through the checking setter, so a JSON value of "0" throws MLException just as the
    // typed constructor does.
    tempReferenceMap.put("criterionValue", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setCriterionValue(Double.parseDouble(paramValue)));
    tempReferenceMap.put("conceptDriftTolerance", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setConceptDriftTolerance(Double.parseDouble(paramValue)));
    tempReferenceMap.put("timestamp", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setTimestamp(Long.parseLong(paramValue)));
    tempReferenceMap.put("timeZoneId", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setTimeZoneId(paramValue));
    // The value must be JSON array text such as ["a","b"]; it is parsed and then turned into a
    // list by Utils.getListData.
    tempReferenceMap.put("pastWeek", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setPastWeek(Utils.getListData(new JSONArray(paramValue))));
    // valueOf matches the exact constant name and is case-sensitive, which is why toJSON writes
    // enums with name().
    tempReferenceMap.put("sketchingAlgorithm", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setSketchingAlgorithm(StreamingAnomalyDetector.MatrixSketchingType.valueOf(paramValue)));
    tempReferenceMap.put("criterion", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setCriterion(StreamingAnomalyDetector.MatrixSketchingCriterion.valueOf(paramValue)));
    tempReferenceMap.put("currentGranularity", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setCurrentGranularity(StreamingAnomalyDetector.Granularity.valueOf(paramValue)));
    // Like pastWeek, this value is JSON array text, and each element then goes through
    // setGranularities' valueOf loop.
    tempReferenceMap.put("granularities", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setGranularities(new JSONArray(paramValue)));
    tempReferenceMap.put("tag", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setTag(Long.parseLong(paramValue)));
    // Parsed JSON array text is stored as given; getAttributeOrder later returns this same array.
    tempReferenceMap.put("attributeOrder", (algoParamObj, paramValue) -> ((MatrixSketchingParameters) algoParamObj).setAttributeOrder(new JSONArray(paramValue)));

    // The unmodifiable wrapper makes the key set from getParametersName read-only too.
    PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);
  }

  /**
   * Scalars are written as strings to match the string parsing in PARAMS_SETTER_MAP. Enums use
   * name(), which is the form their valueOf setters expect. criterionValue is left out while unset
   * (0.0), which its setter refuses.
   */
  public JSONObject toJSON() {
    // granularities is written with HashSet.toString, for example "[STATIC]", so element order can
    // vary between runs. attributeOrder is written as compact JSON text, the form its lambda
    // parses. pastWeek is put as a JSONArray object, not as text.
    return new JSONObject()
        .put("deepExplain", String.valueOf(deepExplain))
        .put("retrain", String.valueOf(retrain))
        .put("querySyncWithGranularity", String.valueOf(querySyncWithGranularity))
        .put("customSplit", String.valueOf(customSplit))
        .put("driftInFeatureSpace", String.valueOf(driftInFeatureSpace))
        .put("restartConceptDriftTracking", String.valueOf(restartConceptDriftTracking))
        .put("cdIdentificationWindow", String.valueOf(cdIdentificationWindow))
        .put("criterionValue", criterionValue > 0 ? String.valueOf(criterionValue) : null)
        .put("conceptDriftTolerance", String.valueOf(conceptDriftTolerance))
        .put("timestamp", String.valueOf(timestamp))
        .put("timeZoneId", timeZoneId)
        .put("pastWeek", Utils.getJSONArray(pastWeek))
        .put("sketchingAlgorithm", sketchingAlgorithm.name())
        .put("currentGranularity", currentGranularity.name())
        .put("granularities", granularities.toString())
        .put("criterion", criterion.name())
        .put("attributeOrder", attributeOrder.toString())
        .put("tag", String.valueOf(tag))
        ;
  }
}
