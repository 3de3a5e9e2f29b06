/*
 * Carries the timestamp and tag for outage-prediction calls, filled from a JSON object by
 * name-keyed setters. The trainer and query build Redis hash keys as "op" plus the tag, and the
 * trainer passes the timestamp to model updates.
 */
package com.norvatia.ml.timeseries.outageprediction;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class OutagePredictionParameters extends AlgorithmParameters {
  private long timestamp = 0;
  /**
   * Defaults to 0 when the JSON omits it, so the Redis hash key becomes "op0".
   */
  private long tag;

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public long getTimestamp() {
    return this.timestamp;
  }

  public long getTag() {
    return tag;
  }

  public void setTag(long tag) {
    this.tag = tag;
  }

  public static Set<String> getParametersName() {
    return PARAMS_SETTER_MAP.keySet();
  }

  /**
   * Serializes only the timestamp, as a string; the tag is not included.
   */
  public JSONObject toJSON() {
    return new JSONObject().put("timestamp", String.valueOf(this.timestamp));
  }


  public static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;
  static {
    Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<String, BiConsumer<AlgorithmParameters, String>>(
        1);

    // Each setter casts the target to this class and parses with Long.parseLong, so a non-numeric
    // value throws NumberFormatException.
    tempReferenceMap.put("timestamp", (algoParamObj,
        paramValue) -> ((OutagePredictionParameters) algoParamObj)
            .setTimestamp(Long.parseLong(paramValue)));

    tempReferenceMap.put("tag", (algoParamObj,
        paramValue) -> ((OutagePredictionParameters) algoParamObj)
            .setTag(Long.parseLong(paramValue)));

    // Read-only view, so callers of getParametersName or the map itself cannot add or remove
    // accepted names.
    PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);
  }

  public OutagePredictionParameters(JSONObject algorithmParamsJson) throws MLException {
    super.setCustomAlgorithmParamValues(algorithmParamsJson, PARAMS_SETTER_MAP);
  }
}
