package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * The implementation of <i>Streaming Anomaly Detection</i> using <i>Matrix
 * Sketching</i> techniques to identify <b>concept drifts</b> and to learn the
 * appropriate evolving tags for normal or abnormal instances of a pattern in
 * the continuous data stream from the monitoring system.
 * </p>
 */

public class StreamingAnomalyDetector {

  /**
   * Available matrix sketching techniques
   */
  public enum MatrixSketchingType {
    SKETCH_UPDATE, RANDOMIZED_SKETCH_UPDATE
  }
  
  public enum MatrixSketchingCriterion {
    AUTO_SET_THRESHOLD, CUSTOM_AUTO_SET_THRESHOLD, PERCENTAGE, MANUALLY_SET_THRESHOLD
  }

  public enum Granularity {
    STATIC, HOURLY, DAILY, WEEKLY, MONTHLY, QUARTERLY, YEARLY
  }

  /**
   * Returns the input as a feature-by-sample matrix. A query JSON always yields one column, with
   * rows in attributeOrder order. For example, with attributeOrder ["cpu","mem"], pendingDeletions
   * ["mem"] and query {"cpu":0.4}, the column is [0.4, scalingRanges[1]].
   */
  protected static RealMatrix getMatrix(TimeSeriesData timeSeriesData, JSONArray attributeOrder,
      JSONArray pendingDeletions, HashMap<String, ArrayList<Double>> pendingAdditions,
      double[] scalingRanges, boolean driftInFeatureSpace) throws MLException {
	if (timeSeriesData.isQueryJSON()) {
	  JSONObject queryJSON = timeSeriesData.getQueryJSON();
	  int sketchFeatureSpace = attributeOrder.length(), 
	      pendingAdditionsCount =  pendingAdditions == null ? 0 : pendingAdditions.size();
	  HashSet<Object> pendingDeletionsSet = new HashSet<>();
	  if (pendingDeletions != null) pendingDeletionsSet.addAll(pendingDeletions.toList());
	  String eachAttributeName = null;
	  double[][] matrixTranspose = new double[sketchFeatureSpace][1];	
	  try {
	    for (int eachAttribute = 0; eachAttribute < sketchFeatureSpace; eachAttribute++) {
		  eachAttributeName = attributeOrder.getString(eachAttribute);
		  // A pending deletion is not read from the query. Its row is filled with that attribute's
		  // scaling range.
		  if (pendingDeletionsSet.contains(eachAttributeName))
		    matrixTranspose[eachAttribute][0] = scalingRanges[eachAttribute];
		  else {
			matrixTranspose[eachAttribute][0] = queryJSON.getDouble(eachAttributeName);
			// Each consumed key is removed from queryJSON, so anything left at the end was never
			// registered.
			queryJSON.remove(eachAttributeName);
		  }
	    }
	    if (pendingAdditionsCount > 0) {
	      // Keys for pending additions are dropped so that they are not reported as unregistered.
	      for (String eachPendingAddition : pendingAdditions.keySet()) queryJSON.remove(eachPendingAddition);
	    }
	  } catch (NullPointerException | JSONException unregisteredAttributesException) {
	    throw new MLException(StatusCode.BAD_REQUEST, eachAttributeName +
	        " registered earlier ! Data point is expected !", null);
	  }
	  if (!queryJSON.isEmpty()) throw new MLException(StatusCode.BAD_REQUEST, 
	      queryJSON.keySet().toString() + " not registered earlier ! ", null);
	  return MatrixUtils.createRealMatrix(matrixTranspose);
	}
	return MatrixUtils.createRealMatrix(getTransposedDataMatrix(timeSeriesData.getList()));
  }
  
  /**
   * A timestamp of 0 means the current time. An unrecognised timeZoneId gives a GMT calendar,
   * following TimeZone.getTimeZone.
   */
  protected static Calendar getCurrentTimeInstance(long timestamp, String timeZoneId) {
	if (timestamp == 0) timestamp = System.currentTimeMillis();
	Calendar currentTime = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
	currentTime.setTimeInMillis(timestamp);
	return currentTime;
  }
  
  /**
   * Transposes the data and stores it in matrix format
   * 
   * @param data Collection of data samples. Each sample corresponds to a column in the matrix.
   * @return A matrix with each data sample (passed as List<String>) stored in a column.
   * @throws MLException thrown if the feature space is smaller than 2, if the feature dimensions
   * in a data sample do not match, or if a value cannot be parsed
   */
  public static double[][] getTransposedDataMatrix(List<String> data) throws MLException {
    // The first sample fixes the feature count, so an empty list fails here with
    // IndexOutOfBoundsException. split drops trailing empty fields, so "1,2," counts as 2
    // features.
    int features = data.get(0).split(",").length;
    if (features < 2) throw new MLException(StatusCode.BAD_REQUEST, 
                                            "Feature space should be atleast 2", null);
    // Samples become columns. For example, ["1,2,3","4,5,6"] gives [[1,4],[2,5],[3,6]].
    double[][] doubleArray = new double[features][data.size()];
    int eachFeature;
    for (int eachVector = 0; eachVector < data.size(); eachVector++) {
      String[] values = data.get(eachVector).split(",");
      if (features != values.length)
        throw new MLException(StatusCode.BAD_REQUEST, 
                              "Dimension mismatch in feature space", null);
      eachFeature = 0;
      while (eachFeature < features) 
        try {
          doubleArray[eachFeature][eachVector] = Double.parseDouble(values[eachFeature]);
          eachFeature++;
        } catch (NumberFormatException e) {
          throw new MLException(StatusCode.BAD_REQUEST, "Query data contains null values", e);
        }
    }
    return doubleArray;
  }
  
  /** 
   * Pre-normalizes each row of the matrix using the scaling ranges, shifting
   * by the minimum ranges first when they are given. Rows with a zero scaling
   * range are left untouched.
   * @param matrix the matrix to be pre-normalized in place
   * @param scalingRanges the scaling ranges for all features
   * @param minRanges the minimum ranges for all features, may be null
   */
  protected static void preNormalize(RealMatrix matrix, double[] scalingRanges, double[] minRanges) {
	// Walks scalingRanges.length rows, so the matrix needs at least that many rows, and minRanges,
	// when given, must be at least as long. A zero range is skipped to avoid dividing by zero. For
	// example, with min 10 and range 5, the value 20 becomes (20-10)/5 = 2.
	int featureSpace = scalingRanges.length;
	if (minRanges == null) {
	  for (int eachRow = 0; eachRow < featureSpace; eachRow++) {
	    if (scalingRanges[eachRow] != 0) {
		  // getRowVector returns a copy, so the scaled row has to be written back with
		  // setRowVector.
		  matrix.setRowVector(eachRow, matrix.getRowVector(eachRow).mapDivideToSelf(scalingRanges[eachRow]));
	    }
	  }
	} else {
	  for (int eachRow = 0; eachRow < featureSpace; eachRow++) {
	    if (scalingRanges[eachRow] != 0) {
		  matrix.setRowVector(eachRow, 
			                  matrix.getRowVector(eachRow).mapSubtractToSelf(minRanges[eachRow])
			                                              .mapDivideToSelf(scalingRanges[eachRow]));
	    }
	  }
	}
  }
  
  /**
   * Normalizes each non-zero column of the matrix to unit norm
   * @param matrix the matrix to be normalized in place
   */
  protected static void normalize(RealMatrix matrix) {
    double norm = 0, value = 0;
    RealVector vector = null;
    int columns = matrix.getColumnDimension(), 
        featureSpace = matrix.getRowDimension();
    for (int eachColumn = 0; eachColumn < columns; eachColumn++) {
      vector = matrix.getColumnVector(eachColumn);
      // A zero column is left as is, which avoids 0/0 giving NaN. For example, the column [3,4]
      // has norm 5 and becomes [0.6,0.8].
      norm = vector.getNorm();
      if (norm != 0) for (int eachFeature = 0; eachFeature < featureSpace; eachFeature++) {
        value = matrix.getEntry(eachFeature, eachColumn) / norm;
        matrix.setEntry(eachFeature, eachColumn, value);
      }
    }
  }

}
