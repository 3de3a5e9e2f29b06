package com.norvatia.ml.timeseries.forecast;

import com.norvatia.ml.algo.regression.ols.OLSRegressionParameters;
import com.norvatia.ml.timeseries.arima.ARIMAParameters;
import com.norvatia.ml.timeseries.ets.ETSParameters;
import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Forecast options. They can be set one at a time in code, or from a JSON object whose string
 * values are parsed through PARAMS_SETTER_MAP.
 */
public class ForecastParameters extends AlgorithmParameters {
	public static final int MIN_FREQUENCY_TO_BE_DETECTED = 4;
	public static final int MIN_FREQUENCY_ACCEPTED = 2;
	public static final int MIN_LEARNING_SIZE = 5;
	public static final int LOW_DATA_DIMENSION = 18;
	
	// True if the input data is interdependent - related to its previous input.
	private boolean interdependent = false;
	
	// True if the given input is treated as count and always the forecast must be a non-negativie value.
	private boolean isCount = false;

	// True if the given input is treated as a percentage value , which implies the following.
	// Always the forecast must be a non negative value.
	// The forecast should not exceed 100.
	private boolean isPercentage = false;
	
	// True if the forecast value must be mapped to the nearest available integer in the provided data.
	// If not , the forecast value will be as per the computation done and will be a real value.
	private boolean reportAsInteger = false;
	
	// If present and true then it means negative values should be suppressed as 0 in the reported values.
	// Otherwise, the negative value will be reported as such.
	// Default - false which means negative values will reported as they appear.
	private boolean suppressNegatives = false;
	
	// Whether the uploaded data must be retained or not.
	// Default value is true.
	private boolean retain = true;
	
	// This option else called as sanity check , defines whether to check for correctness of the input data.
	// This is again an array of booleans, intended to work the same as the frequencies 
	// which means the ith validate frequency will be applied for the ith frequency.
	// By default - no validations will be done.
	private boolean[] validateFrequencies = null;
	
	// Number of forecast values(points) to be sought
	// Must not be negative.
	// Default is 10.
	private int forecast = 10;
	
	// Training window to be considerd.
	// This must be a positive number.
	// Default is 1000.
	//	 So the window gives a boundary to limit the number of data points to consider while doing forecast.
	private int window = 1000;
	
	// modelCheck
	// for a model tuning purposes, 
	// how many last data points you should consider for calculating the accuracy of the model created.
	// Must not be negative.
	// Default is 7.
	private int modelCheck = 7;
	
	// Frequencies array holds integer values which are the time lag to construct seasonal components.
	// This is held as an array because we support multiple seasonal components
	// 	which means you can specify a multi-seasonal data to generate a forecast.
	// 	By season, we mean the cycle of time after which the trend repeats. 
	// Each frequency must be at least 2.
	// Default is null which means there is no seasonality associated, in other words, a straightforward normal trended data.
	private int[] frequencies = null;
	
	// Cut-off used for capping the forecast generated, so that extreme historical values
	// do not push the forecast to extreme values.
	// Default is 1.
	// This should not be negative.
	private double stdevCutOff = 1.0;
	
	// Interval of the timeseries, for use when all the dates in the date array are equally spaced.
	private Long interval = null;
	
	// ForecastModel :
	// The algorithms which can be asked to model.
	//	ARIMA_MODELS ,
	//	REGRESSION_MODELS ,
	//	FREQUENCY_DOMAIN_MODEL ,
	//	STL_MODELS ,
	//	ETS_MODELS ,
	//	ENSEMBLE_MODEL
	// This feature helps you to control the number of models executed for easy debugging and helps you to skip certain models when you know the data does not merit those as expectedly.
	private ForecastModel[] forecastModels = null;
	
	// STL Models specify whether to research between additive/multiplicative seasonality ETS patterns when STL is created.
	// There are three options.
	//	ADDITIVE ,
	//	MULTIPLICATIVE ,
	//	COMPETE 
	// ADDITIVE denotes that the seasonalization is done by removing the corresponding seasonal index value at that given time lag.  
	// MULTIPLICATIVE denotes that the seasonalization is done by dividing the series by its corresponding seasonal index value.
	// COMPETE denotes that Algorithm engine will try both Additive and multiplicative model types one by one for the current series at hand.
	// This is an array too in order to allow execution of multiplicative & additive STL ETS models for further ensemble process. 
	private STLModel[] stlModels = null;
	
	private ETSParameters[] etsParameters = null;
	private ARIMAParameters[] arimaParameters = null;
	private OLSRegressionParameters[] regressionParameters = null;

	private String holidays = null;
	private String businessHours = null;
	private ZoneId zoneId = null;
	
	private static final Map<String, BiConsumer<AlgorithmParameters, String>> PARAMS_SETTER_MAP;
    static
    {
        // Maps each accepted JSON key to a setter that parses its string value. Parse failures
        // (NumberFormatException, DateTimeException from ZoneId.of, IllegalArgumentException from
        // enum valueOf) and MLException from range checks pass straight out of these lambdas.
        final Map<String, BiConsumer<AlgorithmParameters, String>> tempReferenceMap = new HashMap<>(21);
        // Boolean.parseBoolean gives true only for "true" in any letter case; any other text,
        // including null, gives false.
        tempReferenceMap.put("interdependent", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setInterdependent(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("isCount", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setAsCount(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("isPercentage", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setAsPercentage(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("reportAsInteger", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setReportAsInteger(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("suppressNegatives", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setSuppressNegatives(Boolean.parseBoolean(paramValue)));
        tempReferenceMap.put("retain", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setRetain(Boolean.parseBoolean(paramValue)));
        // Uses the private JSONArray setter, so the value must be text that parses as a JSON
        // array.
        tempReferenceMap.put("validateFrequencies", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setValidateFrequencies(new JSONArray(paramValue)));
        tempReferenceMap.put("forecast", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setForecast(Integer.parseInt(paramValue)));
        tempReferenceMap.put("window", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setWindow(Integer.parseInt(paramValue)));
        tempReferenceMap.put("modelCheck", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setModelCheck(Integer.parseInt(paramValue)));
        tempReferenceMap.put("frequencies", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setFrequencies(new JSONArray(paramValue)));
        tempReferenceMap.put("stdevCutOff", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setStdevCutOff(Double.parseDouble(paramValue)));
        tempReferenceMap.put("interval", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setInterval(Long.parseLong(paramValue)));
        // The value is a comma-separated list of exact ForecastModel names. No whitespace is
        // trimmed, so "ARIMA_MODELS, ETS_MODELS" fails on the second name.
        tempReferenceMap.put("forecastModels", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setForecastModels(paramValue));
        tempReferenceMap.put("stlModels", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setSTLModels(paramValue));
        tempReferenceMap.put("holidays", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setHolidays(paramValue));
        tempReferenceMap.put("businessHours", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setBusinessHours(paramValue));
        tempReferenceMap.put("zoneId", (algoParamObj, paramValue) -> ((ForecastParameters)algoParamObj).setZoneId(ZoneId.of(paramValue)));
        
        // Read-only, so the key set returned by getParametersName() cannot be changed by callers.
        PARAMS_SETTER_MAP = Collections.unmodifiableMap(tempReferenceMap);
    }
    
    public ForecastParameters() {
    }
	
	public ForecastParameters(final JSONObject algorithmParamsJson) throws MLException {
		// Only keys present in PARAMS_SETTER_MAP are applied; every other field keeps its default.
		this.setCustomAlgorithmParamValues(algorithmParamsJson, PARAMS_SETTER_MAP);
	}
	
	public ForecastParameters setInterdependent(boolean interdependent) {
		this.interdependent = interdependent;
		return this;
	}
	
	public boolean isInterdependent() {
		return interdependent;
	}
	
	public ForecastParameters setAsCount(boolean isCount) {
		this.isCount = isCount;
		return this;
	}
	
	public boolean isCount () {
		return isCount;
	}
	
	public ForecastParameters setAsPercentage(boolean isPercentage) {
		this.isPercentage = isPercentage;
		return this;
	}
	
	public boolean isPercentage () {
		return isPercentage;
	}
	
	public ForecastParameters setReportAsInteger(boolean reportAsInteger) {
		this.reportAsInteger = reportAsInteger;
		return this;
	}
	
	public boolean reportAsInteger() {
		return reportAsInteger;
	}
	
	public boolean isSuppressNegatives() {
		return suppressNegatives;
	}
	
	public ForecastParameters setSuppressNegatives(boolean suppressNegatives) {
		this.suppressNegatives = suppressNegatives;
		return this;
	}
	
	public boolean isRetain() {
		return retain;
	}
	
	public ForecastParameters setRetain(boolean retain) {
		this.retain = retain;
		return this;
	}
	
	public ForecastParameters setValidateFrequencies(boolean[] validateFrequencies) {
		this.validateFrequencies = validateFrequencies;
		return this;
	}
	
	/**
	 * Reachable only through PARAMS_SETTER_MAP. Each element, a boolean or its text, is parsed the
	 * same way as the other booleans.
	 */
	private void setValidateFrequencies(JSONArray validateFrequencies) {
		int validationsCount = validateFrequencies.length();
		this.validateFrequencies = new boolean[validationsCount];
		
		for (int eachValidation = 0; eachValidation < validationsCount; eachValidation++) {
			this.validateFrequencies[eachValidation] = Boolean.parseBoolean(String.valueOf(validateFrequencies.get(eachValidation)));
		}
	}
	
	public boolean[] getValidateFrequencies() {
		return validateFrequencies;
	}
	
	public ForecastParameters setForecast(int forecast) throws MLException {
		// Zero is accepted; only negative counts are rejected.
		if(forecast < 0) { throw new MLException(StatusCode.BAD_REQUEST, "4010, Forecast points cannot be less than or equal to zero !", null); }
		
		this.forecast = forecast;
		return this;
	}
	
	public int getForecast() {
		return forecast;
	}
	
	public ForecastParameters setWindow(int window) throws MLException {
		// Unlike forecast, zero is rejected here as well.
		if(window <= 0) { throw new MLException(StatusCode.BAD_REQUEST, "4011, Window cannot be less than or equal to zero !", null);} 
		
		this.window = window;
		return this;
	}
	
	public int getWindow() {
		return window;
	}
	
	public ForecastParameters setModelCheck(int modelCheck) throws MLException {
		if(modelCheck < 0) { throw new MLException(StatusCode.BAD_REQUEST, " modelCheck cannot be less than zero !", null);}
		
		this.modelCheck = modelCheck;
		return this;
	}
	
	public int getModelCheck() {
		return modelCheck;
	}
	
	/**
	 * A negative value is reported with code 4012 before the minimum check. 0 and 1 fail with
	 * 4013, since MIN_FREQUENCY_ACCEPTED is 2. The array is kept only if every element passes.
	 */
	public ForecastParameters setFrequencies(int[] frequencies) throws MLException {
		for (final int eachFrequency : frequencies) {
			if(eachFrequency < 0) { throw new MLException(StatusCode.BAD_REQUEST, "4012, Invalid frequency - given is negative !", null); }
			if(eachFrequency < MIN_FREQUENCY_ACCEPTED) { throw new MLException(StatusCode.BAD_REQUEST, "4013, frequency must be atleast " + MIN_FREQUENCY_ACCEPTED + " !", null); }
		}
		
		this.frequencies = frequencies;
		return this;
	}
	
	/**
	 * Each element, a number or its text, is parsed as an int, and checked against the same rules as
	 * the int[] setter.
	 */
	private void setFrequencies(JSONArray frequencies) throws MLException {
		int frequenciesCount = frequencies.length();
		this.frequencies = new int[frequenciesCount];
		
		int eachFrequency = 0;
		for (int eachFrequencyIndex = 0; eachFrequencyIndex < frequenciesCount; eachFrequencyIndex++) {
			eachFrequency = Integer.parseInt(String.valueOf(frequencies.get(eachFrequencyIndex)));
			
			if(eachFrequency < 0) { throw new MLException(StatusCode.BAD_REQUEST, "4012, Invalid frequency - given is negative !", null); }
			if(eachFrequency < MIN_FREQUENCY_ACCEPTED) { throw new MLException(StatusCode.BAD_REQUEST, "4013, frequency must be atleast " + MIN_FREQUENCY_ACCEPTED + " !", null); }
			
			this.frequencies[eachFrequencyIndex] = eachFrequency;
		}
	}
	
	public int[] getFrequencies() {
		return frequencies;
	}
	
	public ForecastParameters setStdevCutOff(double stdevCutOff) throws MLException {
		if(stdevCutOff < 0.0) { throw new MLException(StatusCode.BAD_REQUEST, "4014, staticPercentageCutOff cannot be less than 0.0 !", null); }
		
		this.stdevCutOff = stdevCutOff;
		return this;
	}
	
	public double getStdevCutOff() {
		return stdevCutOff;
	}
	
	public ForecastParameters setInterval(long interval) throws MLException {
		// The smallest accepted interval is 1.
		if(interval < 1) { throw new MLException(StatusCode.BAD_REQUEST, "4015, Interval cannot be less than or equal to zero !", null);} 
		
		this.interval = interval;
		return this;
	}
	
	/**
	 * Null means no interval was set; it is a Long so that unset can be told apart from a value.
	 */
	public Long getInterval() {
		return interval;
	}
	
	public ForecastParameters setForecastModels(ForecastModel[] forecastModels) {
		this.forecastModels = forecastModels;
		return this;
	}
	
	private void setForecastModels(String forecastModels) {
		final String[] modelStrings = forecastModels.split(",");
		int modelsSpecified = modelStrings.length;
		this.forecastModels = new ForecastModel[modelsSpecified];
		
		for (int eachModel = 0; eachModel < modelsSpecified; eachModel++) {
			this.forecastModels[eachModel] = ForecastModel.valueOf(modelStrings[eachModel]);
		}
		
	}
	
	public ForecastModel[] getForecastModels() {
		return forecastModels;
	}
	
	public ForecastParameters setSTLModels(STLModel[] stlModels) {
		this.stlModels = stlModels;
		return this;
	}
	
	/**
	 * Same rules as setForecastModels(String): exact STLModel names, comma-separated, with no
	 * whitespace.
	 */
	private void setSTLModels(String stlModels) {
		final String[] modelStrings = stlModels.split(",");
		int modelsSpecified = modelStrings.length;
		this.stlModels = new STLModel[modelsSpecified];
		
		for (int eachModel = 0; eachModel < modelsSpecified; eachModel++) {
			this.stlModels[eachModel] = STLModel.valueOf(modelStrings[eachModel]);
		}
	}

	public STLModel[] getSTLModels() {
		return stlModels;
	}
	
	public ForecastParameters setETSParameters(ETSParameters[] etsParameters) {
		this.etsParameters = etsParameters;
		return this;
	}
	
	public ETSParameters[] getETSParameters() {
		return etsParameters;
	}
	
	public ForecastParameters setARIMAParameters(ARIMAParameters[] arimaParameters) {
		this.arimaParameters = arimaParameters;
		return this;
	}

	public ARIMAParameters[] getARIMAParameters() {
		return arimaParameters;
	}
	
	public OLSRegressionParameters[] getRegressionParameters() {
		return regressionParameters;
	}
	
	public ForecastParameters setRegressionParameters (OLSRegressionParameters[] regressionParameters) {
		this.regressionParameters = regressionParameters;
		return this;
	}

	/**
	 * Lists the JSON keys the JSON constructor accepts.
	 */
	public static Set<String> getParametersName() {
		return PARAMS_SETTER_MAP.keySet();
	}

	public String getHolidays() {
		return holidays;
	}

	public ForecastParameters setHolidays(String holidays) {
		this.holidays = holidays;
		return this;
	}
	
	public String getBusinessHours() {
		return businessHours;
	}
	
	public ForecastParameters setBusinessHours(String businessHours) {
		this.businessHours = businessHours;
		return this;
	}
	
	public ZoneId getZoneId() {
		return zoneId;
	}
	
	public ForecastParameters setZoneId(ZoneId zoneId) {
		this.zoneId = zoneId;
		return this;
	}
	
	/**
	 * Every value is written as a string that its setter reads back; model arrays as
	 * comma-separated names. Null values are passed as null, and org.json's put then leaves those
	 * keys out.
	 */
	public JSONObject toJSON() {
		return new JSONObject()
				.put("interdependent", String.valueOf(interdependent))
				.put("isCount", String.valueOf(isCount))
				.put("isPercentage", String.valueOf(isPercentage))
				.put("reportAsInteger", String.valueOf(reportAsInteger))
				.put("suppressNegatives", String.valueOf(suppressNegatives))
				.put("retain", String.valueOf(retain))
				.put("validateFrequencies", validateFrequencies == null ? null : Arrays.toString(validateFrequencies))
				.put("forecast", String.valueOf(forecast))
				.put("window", String.valueOf(window))
				.put("modelCheck", String.valueOf(modelCheck))
				.put("frequencies", frequencies == null ? null : Arrays.toString(frequencies))
				.put("stdevCutOff", String.valueOf(stdevCutOff))
				.put("interval", interval == null ? null : String.valueOf(interval))
				.put("forecastModels", forecastModels == null ? null : Arrays.stream(forecastModels).map(Enum::name).collect(Collectors.joining(",")))
				.put("stlModels", stlModels == null ? null : Arrays.stream(stlModels).map(Enum::name).collect(Collectors.joining(",")))
				.put("holidays", holidays)
				.put("businessHours", businessHours)
				.put("zoneId", zoneId == null ? null : zoneId.toString())
				;
	}
	
	/**
	 * Models that can be asked for; valueOf needs these exact names.
	 */
	public enum ForecastModel {
		ARIMA_MODELS ,
		REGRESSION_MODELS ,
		FREQUENCY_DOMAIN_MODEL ,
		STL_MODELS ,
		ETS_MODELS ,
		ENSEMBLE_MODEL
	}
	
	/**
	 * ADDITIVE removes the seasonal index at each lag, MULTIPLICATIVE divides by it, and COMPETE
	 * tries both.
	 */
	public enum STLModel {
		ADDITIVE ,
		MULTIPLICATIVE ,
		COMPETE		
	}
}
