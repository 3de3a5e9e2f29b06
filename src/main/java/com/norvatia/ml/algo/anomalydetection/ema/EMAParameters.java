/*
 * Holds and validates the settings of the EMA anomaly detector. Values arrive either through the
 * chained setters or, as strings, through the JSON constructor. That constructor hands the static
 * name-to-setter table to the inherited setCustomAlgorithmParamValues. Each table entry parses its
 * string and calls the matching setter, so the same range checks apply on both paths. toJSON
 * writes the values back as strings under the same six names.
 */
package com.norvatia.ml.algo.anomalydetection.ema;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.time.ZoneId;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class EMAParameters extends AlgorithmParameters {

    /**
     * noOfPoints and aggregationInterval stay 0 until their setters run, because the no-argument
     * constructor checks nothing, and 0 would pass neither setter.
     */
    private int noOfPoints;
    private int aggregationInterval;
    private String timestampPattern;
    private ZoneId zoneId;
    private int noOfStds = 1;
    private String delimiter = ",";

    /**
     * Maps each accepted key to a lambda that casts the target to EMAParameters and parses the
     * text: Integer.parseInt for the three counts and ZoneId.of for the zone. A non-numeric count
     * or an unknown zone id therefore throws from the library before any range check. The
     * wrapper's BiConsumer lets these lambdas pass on the setters' MLException.
     */
    private static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;

    static {
        Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<>(6);

        tempReferenceMap.put("noOfPoints", (algorithmParameters, paramValue) -> ((EMAParameters) algorithmParameters)
                .setNoOfPoints(Integer.parseInt(paramValue)));
        tempReferenceMap.put("aggregationInterval", (algorithmParameters, paramValue) -> ((EMAParameters) algorithmParameters)
                .setAggregationInterval(Integer.parseInt(paramValue)));
        tempReferenceMap.put("noOfStds", (algorithmParameters, paramValue) -> ((EMAParameters) algorithmParameters)
                .setNoOfStds(Integer.parseInt(paramValue)));
        tempReferenceMap.put("timestampPattern", (algorithmParameters, paramValue) -> ((EMAParameters) algorithmParameters)
                .setTimestampPattern(paramValue));
        tempReferenceMap.put("zoneId", (algorithmParameters, paramValue) -> ((EMAParameters) algorithmParameters)
                .setZoneId(ZoneId.of(paramValue)));
        tempReferenceMap.put("delimiter", (algorithmParameters, paramValue) -> ((EMAParameters) algorithmParameters)
                .setDelimiter(paramValue));

        // Wrapped read-only so callers cannot change the key set that getParametersName returns.
        PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);
    }

    public EMAParameters(JSONObject algorithmParamsJson) throws MLException {
        setCustomAlgorithmParamValues(algorithmParamsJson, PARAMS_SETTER_MAP);
    }

    public EMAParameters() {
    }

    public int getNoOfPoints() {
        return noOfPoints;
    }

    /**
     * Values below 2 throw a BAD_REQUEST MLException and leave the field unchanged; like every
     * setter here, it returns this for chaining.
     */
    public EMAParameters setNoOfPoints(int noOfPoints) throws MLException {
        if (noOfPoints < 2) {
            throw new MLException(StatusCode.BAD_REQUEST, "noOfPoints should be greater than 1!", null);
        }
        this.noOfPoints = noOfPoints;
        return this;
    }

    public int getAggregationInterval() {
        return aggregationInterval;
    }

    public EMAParameters setAggregationInterval(int aggregationInterval) throws MLException {
        if (aggregationInterval < 1) {
            throw new MLException(StatusCode.BAD_REQUEST, "aggregationInterval should be greater than 0!", null);
        }
        // Only values that divide 1440 exactly pass: 15 is accepted because 1440 % 15 is 0, while
        // 7 is rejected because 1440 % 7 is 5.
        if ((1440 % aggregationInterval) != 0) {
            throw new MLException(StatusCode.BAD_REQUEST, "aggregationInterval should be a proper divisor of 1440!", null);
        }
        this.aggregationInterval = aggregationInterval;
        return this;
    }

    public String getTimestampPattern() {
        return timestampPattern;
    }

    public EMAParameters setTimestampPattern(String timestampPattern) {
        this.timestampPattern = timestampPattern;
        return this;
    }

    public ZoneId getZoneId() {
        return zoneId;
    }

    public EMAParameters setZoneId(ZoneId zoneId) {
        this.zoneId = zoneId;
        return this;
    }

    public int getNoOfStds() {
        return noOfStds;
    }

    /**
     * The field default of 1 stays in place unless this setter runs.
     */
    public EMAParameters setNoOfStds(int noOfStds) throws MLException {
        if (noOfStds < 1) {
            throw new MLException(StatusCode.BAD_REQUEST, "noOfStds should be greater than 0!", null);
        }
        this.noOfStds = noOfStds;
        return this;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public EMAParameters setDelimiter(String delimiter) {
        this.delimiter = delimiter;
        return this;
    }

    public static Set<String> getParametersName() {
        return PARAMS_SETTER_MAP.keySet();
    }


    @Override
    public JSONObject toJSON() {
        // Numbers are written as strings, the same form the setter table parses back. An unset
        // zoneId becomes the text "null" via String.valueOf. A null timestampPattern or delimiter
        // drops its key, since org.json's put removes a key when given null.
        return new JSONObject()
                .put("noOfPoints", String.valueOf(this.noOfPoints))
                .put("aggregationInterval", String.valueOf(this.aggregationInterval))
                .put("timestampPattern", this.timestampPattern)
                .put("zoneId", String.valueOf(this.zoneId))
                .put("noOfStds", String.valueOf(this.noOfStds))
                .put("delimiter", this.delimiter);
    }

    /**
     * Kind of period an ExponentialMovingAverage sums over; its name is written into each anomaly
     * record as PERIODTYPE.
     */
    public enum Period {
        INTERVAL, DAILY, MONTHLY
    }
}
