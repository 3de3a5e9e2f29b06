package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * Class to adapt Streaming Anomaly Detector to drifts in feature space.
 *
 */
public class DynamicFeatureSpaceAdaptation {

	private static final long serialVersionUID = 1L;

	protected DynamicFeatureSpaceAdaptation() {
		
	}
	
	/**
	 * Adapt to feature space variations in data
	 * @throws MLException 
	 */
	protected DynamicFeatureSpaceAdaptation(SketchMatrix sketch, JSONObject queryJSON) throws MLException {
		// remove redundant entries in queryJSON
		JSONArray attributeOrder = sketch.getAttributeOrder();
		// Work on a copy so the caller's query keeps its keys. After matched attributes are
		// removed, only the new attributes remain.
		JSONObject queryJSONCopy = new JSONObject(queryJSON.toString());
		int oldFeatureSpaceDimension = attributeOrder.length();
		HashSet<Integer> deletedAttributes = new HashSet<Integer>();
		String eachAttributeName = null;
		for (int eachAttribute = 0;  eachAttribute < oldFeatureSpaceDimension; eachAttribute++) {
			eachAttributeName = attributeOrder.getString(eachAttribute);
			if (queryJSONCopy.has(eachAttributeName)) {
				queryJSONCopy.remove(eachAttributeName);
			}else {
				// attribute deleted or missing
				deletedAttributes.add(eachAttribute);
			}
		}
		
		final int deletions = deletedAttributes.size();
		final int additions = queryJSONCopy.length();
		// For example, 5 old attributes with 2 deleted and 1 added give 4.
		final int newFeatureSpaceDimension = (oldFeatureSpaceDimension - deletions + additions);
		
		if (deletions == 0 && additions == 0) {
			// There exists no change in feature space 
			throw new MLException(StatusCode.BAD_REQUEST,
					"No additions or deletions in feature space are observed ! driftInFeatureSpace need not be specified ! ", null);
	
		} else if (newFeatureSpaceDimension < 2) {
			throw new MLException(StatusCode.BAD_REQUEST,
					" Resultant feature space dimension should be atleast 2 ! ", null);
		}
		
		if (deletions > 0) {
			// Rows are cut from the sketch only if at least 2 attributes remain. Otherwise the
			// deletions wait until additions arrive.
			if ((oldFeatureSpaceDimension - deletions) >= 2 ) {
				decrementalFeatureSpaceSketchUpdate(sketch, deletedAttributes);
			} else {
				// update once new additions are observed; the names are parked, as queries look them up
				sketch.updatePendingDeletions(new JSONArray(deletedAttributes.stream().map(attributeOrder::getString).toArray()));
			}
		}
		
		if (!queryJSONCopy.isEmpty()) {
			// there exists new attributes to be taken into account
			// add to pending additions
			HashMap<String, ArrayList<Double>> pendingAdditions = new HashMap<String, ArrayList<Double>>();
			ArrayList<Double> eachMetric = null;
			// Each new feature starts with an empty value list.
			for(String eachNewFeature : queryJSONCopy.keySet()) {
				eachMetric = new ArrayList<Double>();
				pendingAdditions.put(eachNewFeature, eachMetric);
			}
			
			sketch.updatePendingAdditions(pendingAdditions);
		}
		
		
	}
	
	
	/**
	 * Update sketch to handle feature space additions
	 * @param sketch
	 * @param eligibleAdditions
	 */
	protected void incrementalFeatureSpaceSketchUpdate (SketchMatrix sketch, HashMap<String, double[]> eligibleAdditions) {
		// Not implemented; new features are kept as pending additions.
		
	}

	/**
	 * Update sketch to handle feature space deletions
	 */
	private void decrementalFeatureSpaceSketchUpdate(SketchMatrix sketch, HashSet<Integer> deletedAttributes) {
		
		RealMatrix oldLookUp = sketch.getGranularitySpecificLookUp();
		// A copy is passed because preNormalize changes its argument, and the sketch's lookup must
		// stay untouched. A sketch without that lookup (no deep explanation, or a custom split) keeps
		// factor 1, as normalize below removes any common factor anyway.
		final double l2NormAverage = (oldLookUp == null) ? 1 : this.l2NormAverage(oldLookUp.copy(), sketch.getScalingRanges(), sketch.getMinRanges());
		
		// denormalized matrices to retain the data structure shape and allow decremental sketch update
		RealMatrix denormalizedU = sketch.getUReducedDimension().copy().scalarMultiply(l2NormAverage);
		RealMatrix denormalizedB = sketch.getSketchUpdateMatrix().copy().scalarMultiply(l2NormAverage);
		
		final int oldFeatureSpace = denormalizedU.getRowDimension();
		final int deletions = deletedAttributes.size();
		final int newFeatureSpace = oldFeatureSpace - deletions;
		RealMatrix decrementedU = MatrixUtils.createRealMatrix(newFeatureSpace, denormalizedU.getColumnDimension());
		RealMatrix decrementedB = MatrixUtils.createRealMatrix(newFeatureSpace, denormalizedB.getColumnDimension());
		RealMatrix newLookUp = (oldLookUp == null) ? null : MatrixUtils.createRealMatrix(newFeatureSpace, oldLookUp.getColumnDimension());
		HashMap<Integer, HashMap<Integer, ArrayList<Double>>> weekDayLookUp = sketch.getLookUp();
		
		JSONArray oldOrder = sketch.getAttributeOrder();
		JSONArray newOrder = new JSONArray();
		double[] oldScalingRanges = sketch.getScalingRanges();
		double[] newScalingRanges = (oldScalingRanges == null) ? null : new double[newFeatureSpace];
		double[] oldMinRanges = sketch.getMinRanges();
		double[] newMinRanges = (oldMinRanges == null) ? null : new double[newFeatureSpace];
		
		int eachNewRow = 0;
		for (int eachRow = 0; eachRow < oldFeatureSpace; eachRow++) {
			if (eachNewRow >= newFeatureSpace) 
				break;
			
			// Kept rows preserve their relative order, so attribute names, scaling ranges, lookup,
			// U and B stay aligned row by row.
			if (!deletedAttributes.contains(eachRow)) {
				// copy rows of retained attributes
				newOrder.put(oldOrder.getString(eachRow));
				if (newScalingRanges != null)
					newScalingRanges[eachNewRow] = oldScalingRanges[eachRow];
				if (newMinRanges != null)
					newMinRanges[eachNewRow] = oldMinRanges[eachRow];
				if (newLookUp != null)
					newLookUp.setRowVector(eachNewRow, oldLookUp.getRowVector(eachRow));
				// the custom split's weekday lists are keyed by row, so they move up with it
				if (weekDayLookUp != null)
					for (HashMap<Integer, ArrayList<Double>> eachDay : weekDayLookUp.values())
						eachDay.put(eachNewRow, eachDay.get(eachRow));
				decrementedU.setRowVector(eachNewRow, denormalizedU.getRowVector(eachRow));
				decrementedB.setRowVector(eachNewRow, denormalizedB.getRowVector(eachRow));
				
				eachNewRow++;
			}
		}
		
		// normalize modified UReducedDimension and resultant sketchUpdate matrix
		StreamingAnomalyDetector.normalize(decrementedU);
		StreamingAnomalyDetector.normalize(decrementedB);
		
		// set revised sketch values
		sketch.setNoOfFeatures(newFeatureSpace);
		sketch.setAttributeOrder(newOrder);
		sketch.setScalingRanges(newScalingRanges);
		sketch.setMinRanges(newMinRanges);
		sketch.setGranularitySpecificLookUp(newLookUp);
		sketch.setUReducedDimension(decrementedU);
		sketch.setSketchUpdateMatrix(decrementedB);
	}
	
	/**
	 * This is the mean L2 norm of the lookup's columns. For example, column norms 3 and 5 give 4.
	 * A lookup with no columns gives 0/0, which is NaN.
	 */
	private double l2NormAverage(RealMatrix lookUp, double[] scalingRanges, double[] minRanges) {
		if (scalingRanges != null)
			// normalize to rescale to expected range of original data
			StreamingAnomalyDetector.preNormalize(lookUp, scalingRanges, minRanges);
		
		final int lookUpDimension = lookUp.getColumnDimension();
		double l2NormSum = 0;
		for (int eachColumn = 0; eachColumn < lookUpDimension; eachColumn++) {
			l2NormSum += lookUp.getColumnVector(eachColumn).getNorm();
		}
		
		return (l2NormSum/lookUpDimension);
	}
}
