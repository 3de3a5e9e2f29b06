/*
 * Streaming anomaly detection by matrix sketching, where rows of each input matrix are features
 * and columns are points. train normalizes the data, builds a low-rank orthonormal basis through
 * either an SVD shrink or a randomized range finder, and stores both the basis and the running
 * score statistics in the shared SketchMatrix. detect and addToSketch then score new columns as
 * the norm of what remains after removing that basis. detect labels each column as anomalous or
 * normal, explains the anomalies per attribute (optionally through RPCA over weekday lookup
 * history), and folds only the normal columns back into the sketch. train must run first, because
 * projection rejects a null sketch and the scores field is refilled on every projection and
 * computeScores pair.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.Granularity;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.MatrixSketchingCriterion;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.MatrixSketchingType;
import com.norvatia.ml.algo.anomalydetection.rpca.OutlierDetector;
import com.norvatia.ml.algo.anomalydetection.rpca.QueryResult;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.Utils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.math3.exception.DimensionMismatchException;
import org.apache.commons.math3.linear.DiagonalMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.QRDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.linear.SingularValueDecomposition;
import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.util.Precision;
import org.json.JSONArray;
import org.json.JSONObject;

public class MatrixSketching implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * 7 × 24 = 168: frameLookUp needs this many columns because it cuts seven consecutive
	 * 24-column blocks from the end of the training data.
	 */
	protected static final int MIN_TRAIN_POINTS = 24 * 7; 
	/**
	 * Width of each weekday block in frameLookUp, and the offset addToLookUp adds once a day's
	 * list holds more than this many values.
	 */
	protected static final int MIN_SEASON = 24;
	/**
	 * Number of oldest values dropped from a weekday's lookup list when the stored hour is 0 and
	 * the hour changes.
	 */
	protected static final int DAY_CLEAN_WINDOW = 48;
	/**
	 * Cap on features × columns for the merged and rolling lookups; with 10 features this allows
	 * 4096 / 10 = 409 columns.
	 */
	protected static final int REAL_MATRIX_UPPER_BOUND = 1024 * 4;
	/**
	 * A pending new feature becomes eligible for the sketch once exactly this many values (28 × 24
	 * = 672) have been collected for it.
	 */
	protected static final int RETAIN = 28 * 24; 
	protected static final int RETAIN_MERGED_LOOKUP = 1345; 
	protected static final int CONCEPT_DRIFT_TRACKING_WINDOW_DEFAULT = 288; 
	
	/**
	 * Per-column residual norms from the latest computeScores, indexed like the columns of the
	 * last matrix scored; projection resets the field, so the two calls must run as a pair.
	 */
	private List<Double> scores = null;
	/**
	 * Column indices into the detect batch; in the percentage mode they arrive in descending-score
	 * order rather than sorted.
	 */
	private List<Integer> normalIndices = null;
	private List<Integer> anomalyIndices = null;
	/**
	 * detect rebuilds only one of the two explanation maps, chosen by deepExplain; the other keeps
	 * whatever it held before.
	 */
	private Map<Integer, Map<String, Double>> explanation = null;
	private Map<Integer, Map<String, Map<String, Map<String, Double>>>> deepExplanation = null;
	protected SketchMatrix sketch = null;
	/**
	 * Normalized columns classified as normal in the last detect, in the same order as
	 * normalIndices.
	 */
	private RealMatrix processedNormalPoints = null;
	
	protected List<Double> getAnomalyScores() {
		return scores;
	}
	
	protected List<Integer> getNormalIndices() {
		return normalIndices;
	}
	
	protected List<Integer> getAnomalyIndices() {
		return anomalyIndices;
	}
	
	public Map<Integer, Map<String, Double>> getExplanation() {
		return explanation;
	}

	protected Map<Integer, Map<String, Map<String, Map<String, Double>>>> getDeepExplanation() {
		return deepExplanation;
	}

	public SketchMatrix getSketch() {
		return sketch;
	}
	
	public void setSketch(SketchMatrix sketch) {
		this.sketch = sketch;
	}
	
	protected RealMatrix getProcessedNormalPoints() {
		return processedNormalPoints;
	}
	
	/**
	 * Rows of trainingMatrix are features, and the matrix is scaled in place. Example: 10 features
	 * give reducedDimension 10 / 3 = 3 and ell = floor(sqrt(10)) = 3; sketchUpdate may later reset
	 * ell to U's column count.
	 */
	public void train(RealMatrix trainingMatrix, MatrixSketchingType sketchingAlgorithm,
			boolean deepExplain, boolean customSplit, int cdIdentificationWindow, double conceptDriftTolerance,
			Granularity granularity, JSONArray attributeOrder, boolean preNormalize) throws MLException {

		// A fresh SketchMatrix replaces any earlier one, so retraining discards all streaming
		// state.
		sketch = new SketchMatrix();
		sketch.setSketchingAlgorithm(sketchingAlgorithm);
		sketch.setDeepExplain(deepExplain);
		sketch.setCustomSplit(customSplit);

		int featureSpace = trainingMatrix.getRowDimension();
		sketch.setNoOfFeatures(featureSpace);
		// attributeOrder must be non-null here; an empty array passes, and detect then names
		// attributes by row index.
		if (!attributeOrder.isEmpty() && attributeOrder.length() != featureSpace) {
			throw new MLException(StatusCode.BAD_REQUEST, " Dimension mismatch ! Feature space with attribute order. ", null);
		}
		sketch.setAttributeOrder(attributeOrder);
		int reducedDimension = (featureSpace > 3) ? featureSpace / 3 : 1;
		sketch.setReducedDimension(reducedDimension);
		int ell = (int)Math.sqrt(featureSpace);
		sketch.setEll(ell);
		
		// Lookups are taken before any scaling, so they hold raw values that are comparable with
		// the raw points detect feeds to the RPCA check.
		if (deepExplain && granularity.equals(Granularity.STATIC))
		{
			if (customSplit) {
				frameLookUp(trainingMatrix);
			} else {
				sketch.setGranularitySpecificLookUp(trainingMatrix.copy());
			}
		}
	
		// Per-row min-max scaling. Example: row [2, 4, 6] has min 2 and range 4 and becomes [0,
		// 0.5, 1]. A constant row (range 0) is left as is, but its min and zero range are still
		// stored for detect to reuse.
		if(preNormalize)
		{
			double[] scalingRanges = new double[featureSpace];
			double[] mins = new double[featureSpace];
			double min = 0;
			double range = 0;
			RealVector eachRowVector = null;
			for(int eachRow = 0; eachRow < featureSpace; eachRow++) {
				eachRowVector = trainingMatrix.getRowVector(eachRow);
				min = eachRowVector.getMinValue();
				range = eachRowVector.getMaxValue() - min;
				
				if(range != 0) {
					trainingMatrix.setRowVector(eachRow, 
							eachRowVector.mapSubtractToSelf(min).mapDivideToSelf(range)
							);
				}
				mins[eachRow] = min;
				scalingRanges[eachRow] = range;
			}
			sketch.setMinRanges(mins);
			sketch.setScalingRanges(scalingRanges);
		}
		// detect and addToSketch repeat the same optional scaling followed by this normalization,
		// so later points land in the same space as the basis.
		StreamingAnomalyDetector.normalize(trainingMatrix);
		
		// The past sketch is null, so frameSketch uses the training columns alone as the first
		// matrix to decompose.
		if (sketchingAlgorithm == MatrixSketchingType.SKETCH_UPDATE) {
			sketchUpdate(null, trainingMatrix, featureSpace, ell, reducedDimension);
		} else {
			randomizedSketchUpdate(null, trainingMatrix, featureSpace, ell, reducedDimension);
		}
		
		RealMatrix projection = projection(trainingMatrix);
		computeScores(projection);
		
		// The automatic threshold is the largest training residual, so a new point is flagged only
		// if it exceeds every training score.
		sketch.setCurrentThreshold(Collections.max(scores));
		
		// Custom threshold = mean + one standard deviation (StatUtils.variance is the n − 1 form).
		// Example: scores [1, 2, 3] give mean 2, variance 1 and threshold 3. Size, mean and
		// variance are stored so updateThreshold can continue from them incrementally.
		double[] anomalyScoresArray = scores.stream().mapToDouble(x -> x).toArray();
		double mean = StatUtils.mean(anomalyScoresArray);
		double variance = StatUtils.variance(anomalyScoresArray, mean);
		double threshold = mean + Math.sqrt(variance);
		sketch.setCurrentSize(anomalyScoresArray.length);
		sketch.setCurrentMean(mean);
		sketch.setCurrentVariance(variance);
		sketch.setCurrentCustomThreshold(threshold);
		
		sketch.setConceptDriftTracker(new ConceptDriftTracker(
					cdIdentificationWindow, conceptDriftTolerance
				));
	}
	
	/**
	 * When deepExplain is set, timeInstance must be non-null. currentPoints keeps raw values,
	 * which are used for explanations and lookups, while scoring works on a scaled copy.
	 */
	public void detect(RealMatrix currentPoints, MatrixSketchingCriterion criterion, double criterionValue,
			RealMatrix pastWeek, Calendar timeInstance, Granularity currentGranularity, JSONArray attributeOrder) throws MLException {
		
		CurrentTime currentTime = null;
		Boolean deepExplain = sketch.isDeepExplain();
		Boolean customSplit = sketch.getCustomSplit();
		
		if (deepExplain) {
			currentTime = new CurrentTime(timeInstance);
			// Local mode builds the merged matrix only once: mergeLookUp clears the weekday map
			// afterwards, and the granularity lookup is then non-null.
			if (!customSplit) { //local
				if (sketch.getGranularitySpecificLookUp() == null) {
					mergeLookUp(currentTime.dayOfWeek);
				}
			}
		}	
		
		int n = currentPoints.getColumnDimension();
		int featureSpace = sketch.getNoOfFeatures();
		int ell = sketch.getEll();
		int reducedDimension = sketch.getReducedDimension();
		
		double threshold = 0.0;
		MatrixSketchingType sketchingAlgorithm = sketch.getSketchingAlgorithm();
		
		// The scaled copy leaves currentPoints raw for explanation values and lookup updates.
		RealMatrix normalizedLatestInput = currentPoints.copy();
		double[] scalingRanges = sketch.getScalingRanges();
		// Scaling reuses the training mins and the ranges stored in the sketch, which addToSketch
		// may have widened.
		if(scalingRanges != null)
			StreamingAnomalyDetector.preNormalize(normalizedLatestInput, scalingRanges, sketch.getMinRanges());
		StreamingAnomalyDetector.normalize(normalizedLatestInput);
		
		RealMatrix projection = projection(normalizedLatestInput);
		computeScores(projection);
		
		normalIndices = new ArrayList<Integer>();
		anomalyIndices = new ArrayList<Integer>();
		// The comparison is strict, so a score equal to the threshold counts as normal; any other
		// criterion falls back to the automatic threshold.
		if (criterion != MatrixSketchingCriterion.PERCENTAGE) {
			switch (criterion) {
				case AUTO_SET_THRESHOLD:
					threshold = sketch.getCurrentThreshold();
					break;
				case CUSTOM_AUTO_SET_THRESHOLD:
					threshold = sketch.getCurrentCustomThreshold();
					break;
				case MANUALLY_SET_THRESHOLD:
					threshold = criterionValue;
					break;
				default: threshold = sketch.getCurrentThreshold();
			}
			for(int eachScore = 0; eachScore < scores.size(); eachScore++)
				if(scores.get(eachScore) > threshold) {
					anomalyIndices.add(eachScore);
				} else {
					normalIndices.add(eachScore);
				}
		} else { 
			// The count is truncated: n = 10 with criterionValue 0.15 gives 1 anomaly. Scores are
			// walked in descending order, and indexOf finds each score's column. Raising the
			// matched entry by 1 puts it above every score still to come, so a duplicate score
			// resolves to its next occurrence.
			int netAnomalyCount = (int)(n * criterionValue);
			ArrayList<Double> sortedList = new ArrayList<Double>(scores);
			ArrayList<Double> anomalyScoresCopy = new ArrayList<Double>(scores); // for indexOf method
			Collections.sort(sortedList, Collections.reverseOrder());
			
			double value = 0;
			int index = 0;
			for(int eachScore = 0; eachScore < sortedList.size(); eachScore++) {
				value = sortedList.get(eachScore);
				index = anomalyScoresCopy.indexOf(value);
				if(eachScore < netAnomalyCount) { 
					anomalyIndices.add(index);
				} else {
					normalIndices.add(index);
				}
				// change the value at index (corresponding to the value) in the scores copy
				anomalyScoresCopy.set(index, value+1);
			}
		}
		
		// Sorting makes the LinkedHashMap explanations iterate in column order.
		Collections.sort(anomalyIndices);
		
		// ======================================================
		// attribute wise anomaly detection
		int anomalyIndex = 0;
		int precisionScale = 0;
		double eachElement = 0;
		String attributeName = null;
		
		// Attribute names listed as pending deletion are left out of deep explanations.
		JSONArray pendingDeletions = sketch.getPendingDeletions();
		HashSet<Object> pendingDeletionsSet = new HashSet<Object>();
		if ((pendingDeletions != null) && (!pendingDeletions.isEmpty()))
			pendingDeletionsSet.addAll(pendingDeletions.toList());
		
		//for rpca 
		Map<String, Double> identifiedAttributes = null;
		Map<String, Map<String, Map<String, Double>>> contributingAttributes = null;
		Map<String, Map<String, Double>> riseOrFall = null;
		RealVector columnProjection = null;
		
		if(anomalyIndices != null) {
			// Only the map for the active mode is recreated.
			if(deepExplain) {
				deepExplanation = new LinkedHashMap<Integer, Map<String, Map<String, Map<String, Double>>>>();
			} else {
				explanation = new LinkedHashMap<Integer, Map<String, Double>>();
			}
			
			boolean hasOrder = (attributeOrder == null) ? false : !attributeOrder.isEmpty();
			for (int eachAnomaly = 0; eachAnomaly < anomalyIndices.size(); eachAnomaly++) {
				
				if(deepExplain) {
					contributingAttributes = new LinkedHashMap<String, Map<String, Map<String, Double>>>();
				} else {
					identifiedAttributes = new HashMap<String, Double>();
				}
				
				anomalyIndex = anomalyIndices.get(eachAnomaly);
				
				// want projection of the anomalous column
				columnProjection = projection.getColumnVector(anomalyIndex);
				
				// for the near zero values to be zero
				// truncate values to the required decimals!
				precisionScale = precisionScale(columnProjection.copy());
				
				for(int eachAttribute = 0; eachAttribute < columnProjection.getDimension(); eachAttribute++) {
					// check if attributeorder is available for attribute naming or not
					attributeName = hasOrder ? attributeOrder.getString(eachAttribute) : String.valueOf(eachAttribute);
					
					// Rounding to the leading digit of the largest entry turns small contributions
					// into 0, so only dominant attributes are reported.
					eachElement = Precision.round(columnProjection.getEntry(eachAttribute), precisionScale);
					if(eachElement != 0) { 
						
						if(deepExplain) {
							//explanations for only those attributes which are in activelist but not in pending deletionlist
							if(!pendingDeletionsSet.contains(attributeName)) {
								riseOrFall = new HashMap<String, Map<String, Double>>();
								
								// History for the attribute with the current raw value appended
								// last; trainingPoints counts only the history. An empty history
								// gives 0 training points.
								List<Double> lookUp = getDataForRPCA(currentGranularity, currentTime.getDayOFWeek(), eachAttribute, customSplit);
								int trainingPoints = lookUp.size();
								lookUp.add(currentPoints.getEntry(eachAttribute, anomalyIndex)); // actual anomalous point 
								
								try {
									QueryResult result = new OutlierDetector().detectOutlier(
											lookUp, false, true, trainingPoints, 1, MIN_SEASON / 2, -1, 0.0, 0.0, 0.0, 0.0
											);
									// If the detector flags the appended point, the first lower
									// and upper anomaly maps are labelled Fall and Rise; otherwise
									// the attribute gets the combinatorial label.
									if(Utils.hasValue(result.getAnomalies())) {
										
										if(!result.getLowerAnomalies().isEmpty()) {
											riseOrFall.put("Fall", result.getLowerAnomalies().get(0));
										}
										
										if(!result.getUpperAnomalies().isEmpty()) {
											riseOrFall.put("Rise", result.getUpperAnomalies().get(0));
										}
									} else {
										riseOrFall.put("Combinatorial effect", new HashMap<String, Double>());
									}
									
								} catch (MLException rpcaExceptions) {
									// Any MLException from the detector becomes a label instead of
									// stopping detect.
									riseOrFall.put("Insufficient lookUp data", new HashMap<String, Double>());
								}
								
								contributingAttributes.put(attributeName, riseOrFall);
							}
						} else {
							// Plain explanations report the attribute's raw value, not the
							// residual.
							identifiedAttributes.put(attributeName, currentPoints.getEntry(eachAttribute, anomalyIndex));
						}
					}
				}
				
				if(deepExplain)
					deepExplanation.put(anomalyIndex, contributingAttributes);
				else 
					explanation.put(anomalyIndex, identifiedAttributes);
			}
		}
		
		//---------------------------------------------------------------------
		
		if (deepExplain && !customSplit && currentGranularity.equals(Granularity.STATIC)) {
			// In static local mode every raw point of the batch, anomalies included, is rolled
			// into the lookup window.
			updateLookUp(currentPoints);
		}
		
		// Anomalous columns never reach the sketch, the threshold statistics or the custom-split
		// lookup.
		if(normalIndices.size() > 0) {
			
			//for sketch update and custom threshold
			processedNormalPoints = normalizedLatestInput.getSubMatrix(
					0, featureSpace - 1, 0, normalIndices.size() - 1 //normalized, preprocessed
					);
			List<Double> normalPointScores = IntStream.range(0, normalIndices.size())
					.mapToDouble(i -> {
						processedNormalPoints.setColumnMatrix( 
								i, normalizedLatestInput.getColumnMatrix(normalIndices.get(i))
								);
						return scores.get(normalIndices.get(i));
					})
					.boxed().collect(Collectors.toList());

			// Running mean and variance absorb normal scores only, and only under the custom
			// criterion.
			if (criterion.equals(MatrixSketchingCriterion.CUSTOM_AUTO_SET_THRESHOLD)) {
				updateThreshold(normalPointScores);
			}
			
			// Only static granularity learns from the batch; other granularities score without
			// changing the sketch.
			if(currentGranularity.equals(Granularity.STATIC)) {
	
				if(deepExplain && customSplit) {
					// Adds at most one randomly chosen normal point per hour change to the current
					// weekday list.
					updateLookUp(currentPoints, normalIndices, currentTime);
				}
				
				if (sketchingAlgorithm.equals(MatrixSketchingType.SKETCH_UPDATE)) {
					sketchUpdate(sketch.getSketchUpdateMatrix(), processedNormalPoints, featureSpace, ell, reducedDimension);
				} else {
					randomizedSketchUpdate(sketch.getRandomizedSketchUpdateMatrix(), processedNormalPoints, featureSpace, ell, reducedDimension);
				}
			}
		}
		
		// A sketch built without a tracker gets one from the default constructor; each call
		// records the anomalous indices out of n points.
		if (sketch.getConceptDriftTracker() == null) 
			sketch.setConceptDriftTracker(new ConceptDriftTracker());
		sketch.getConceptDriftTracker().update(anomalyIndices, n);
	}
	
	/**
	 * Folds a whole batch into the sketch with no anomaly filtering. updateMatrix is scaled in
	 * place after its raw values have gone into the local lookup. All of the batch's scores then
	 * feed the custom-threshold statistics, and the scores field is overwritten.
	 */
	protected void addToSketch(RealMatrix updateMatrix) throws MLException {
		
		MatrixSketchingType sketchingAlgorithm = sketch.getSketchingAlgorithm();
		int featureSpace = sketch.getNoOfFeatures();
		int ell = sketch.getEll();
		int reducedDimension = sketch.getReducedDimension();
	
		if (sketch.isDeepExplain() && (!sketch.getCustomSplit())) {
			// for periodically getting lookUp data
			updateLookUp(updateMatrix);
		}
		
		double[] scalingRanges = sketch.getScalingRanges();
		if(scalingRanges != null)
		{
			// Ranges only widen to cover new maxima before scaling; the stored minimums stay
			// fixed.
			scalingRanges = updateScalingRanges(updateMatrix); 
			StreamingAnomalyDetector.preNormalize(updateMatrix, scalingRanges, sketch.getMinRanges());
		}
		StreamingAnomalyDetector.normalize(updateMatrix);
		
		if (sketchingAlgorithm == MatrixSketchingType.SKETCH_UPDATE) {
			sketchUpdate(sketch.getSketchUpdateMatrix(), updateMatrix, featureSpace, ell, reducedDimension);
		} else {
			randomizedSketchUpdate(sketch.getRandomizedSketchUpdateMatrix(), updateMatrix, featureSpace, ell, reducedDimension);
		}
		
		computeScores(projection(updateMatrix));
		updateThreshold(scores);
	}
	
	/**
	 * Shrinking sketch update: past sketch columns and new points are joined, decomposed by SVD,
	 * and reduced to ell columns U_ell · diag(sqrt(s_i² − s_ell²)). Example: singular values [5,
	 * 4, 3] with ell 3 become [4, √7, 0], so the last direction is always zeroed out.
	 */
	private void sketchUpdate(RealMatrix sketchUpdateMatrix, RealMatrix currentPoints, int featureSpace, 
			int ell, int reducedDimension) {
		
		RealMatrix sketchMatrix = frameSketch(sketchUpdateMatrix, currentPoints, featureSpace, ell);
		// Commons Math's SVD is compact, so U has min(rows, columns) columns.
		SingularValueDecomposition svd = new SingularValueDecomposition(sketchMatrix);
		RealMatrix u = svd.getU();

		// Example: 2 points over 10 features give U only 2 columns, so reducedDimension drops to
		// 2, and the new value is stored for later calls.
		if (u.getColumnDimension() < reducedDimension) {
			//check if there are enough columns to make reducedDimension number of columns
			reducedDimension = u.getColumnDimension();
			sketch.setReducedDimension(reducedDimension);
		}
		// The leading columns of U form the orthonormal basis that projection removes.
		RealMatrix uReducedDimension = u.getSubMatrix(0, featureSpace - 1, 0, reducedDimension - 1);
		sketch.setUReducedDimension(uReducedDimension);

		// ell is set here to U's column count, so the whole basis is kept. It is lowered when U
		// has fewer columns, as after an attribute was dropped from the feature space.
		if (ell != u.getColumnDimension()) {
			ell = u.getColumnDimension();
			sketch.setEll(ell);
		}

		RealMatrix u_Ell = u.getSubMatrix(0, featureSpace - 1, 0, ell - 1);
		double[] singularValues = svd.getSingularValues();
		double singularValues_Ell[] = new double[ell];
		
		for (int eachValue = 0; eachValue < ell; eachValue++) {
			singularValues_Ell[eachValue] = Math.sqrt(
					(singularValues[eachValue] * singularValues[eachValue])
							- (singularValues[ell - 1] * singularValues[ell - 1]));
		}
		
		DiagonalMatrix s_Ell = new DiagonalMatrix(singularValues_Ell);
		// preMultiply(u_Ell) gives u_Ell × s_Ell, a featureSpace × ell matrix that becomes the
		// past sketch for the next update.
		sketchUpdateMatrix = s_Ell.preMultiply(u_Ell);
		sketch.setSketchUpdateMatrix(sketchUpdateMatrix);
	}

	/**
	 * Randomized variant: A·Aᵀ is multiplied by a featureSpace × 100·ell Gaussian test matrix
	 * (standard deviation 0.1). QR of the result gives Q, and Qᵀ·A·Aᵀ·Q is eigen-decomposed; its
	 * eigenvalues stand for squared singular values, and U = Q·V after sorting. The Random is
	 * unseeded, so repeated runs on the same data can differ. ell and reducedDimension are not
	 * adjusted here.
	 */
	private void randomizedSketchUpdate(RealMatrix randomizedSketchUpdateMatrix, RealMatrix currentPoints, 
			int featureSpace, int ell, int reducedDimension) {
		
		RealMatrix sketchMatrix = frameSketch(randomizedSketchUpdateMatrix, currentPoints, featureSpace, ell);
		
		RealMatrix random = MatrixUtils.createRealMatrix(featureSpace, 100 * ell);
		Random r = new Random();
		for (int eachFeature = 0; eachFeature < featureSpace; eachFeature++) {
			for (int eachPoint = 0; eachPoint < 100 * ell; eachPoint++) {
				random.setEntry(eachFeature, eachPoint, 0.1 * r.nextGaussian());
			}
		}

		RealMatrix matrixT = sketchMatrix.multiply(sketchMatrix.transpose());
		RealMatrix matrixTRandom = matrixT.multiply(random);
		
		// Commons Math's getQ returns the full square Q, so q is featureSpace × featureSpace.
		QRDecomposition qrd = new QRDecomposition(matrixTRandom);
		RealMatrix q = qrd.getQ();
		RealMatrix qTMatrixT = q.transpose().multiply(matrixT);
		RealMatrix qTMatrixTQ = qTMatrixT.multiply(q);

		EigenDecomposition ed = new EigenDecomposition(qTMatrixTQ);
		Double[] eigenValuesArray = ArrayUtils.toObject(ed.getRealEigenvalues());
		ArrayList<Double> eigenValues = new ArrayList<Double>(Arrays.asList(eigenValuesArray));
		// problem with indexOf mtd used below in eigen value sorting step, for duplicate entries
		ArrayList<Double> eigenValuesCopy = new ArrayList<Double>(eigenValues);

		ArrayList<Double> sortedList = new ArrayList<Double>(eigenValues); 
		Collections.sort(sortedList, Collections.reverseOrder());

		RealMatrix v = ed.getV(); 
		RealMatrix vSort = v.copy(); 

		double value = 0;
		int index = 0;
		for (int i = 0; i < sortedList.size(); i++) {
			value = sortedList.get(i);
			// The matched entry is raised by 1 because processing runs in descending order, so the
			// raised value can never equal a later, smaller eigenvalue.
			index = eigenValuesCopy.indexOf(value);
			vSort.setColumnMatrix(i, v.getColumnMatrix(index));
			// change the value at index in the copied list
			eigenValuesCopy.set(index, value + 1); 
		}
		RealMatrix u = q.multiply(vSort);

		RealMatrix uReducedDimension = u.getSubMatrix(0, featureSpace - 1, 0, reducedDimension - 1);
		sketch.setUReducedDimension(uReducedDimension);

		RealMatrix u_Ell = u.getSubMatrix(0, featureSpace - 1, 0, ell - 1);
		double singularValues_Ell[] = new double[ell];
		for (int i = 0; i < ell; i++) {
			// Eigenvalues are already squared, so the shrink subtracts them directly: eigenvalues
			// [9, 4, 1] with ell 3 give [√8, √3, 0].
			singularValues_Ell[i] = Math.sqrt(sortedList.get(i) - sortedList.get(ell - 1));
		}
		DiagonalMatrix s_Ell = new DiagonalMatrix(singularValues_Ell);
		randomizedSketchUpdateMatrix = s_Ell.preMultiply(u_Ell);
		sketch.setRandomizedSketchUpdateMatrix(randomizedSketchUpdateMatrix);
	}
	
	/**
	 * A null past sketch means a first build, so the points are used alone. Otherwise each row is
	 * the past sketch's ell entries followed by that row's new entries, which requires the past
	 * sketch to have featureSpace rows and ell columns.
	 */
	private RealMatrix frameSketch(RealMatrix pastSketch, 
			RealMatrix currentPoints, int featureSpace, int ell) {
		
		RealMatrix currentSketch = null;
		if (pastSketch == null) {
			currentSketch = currentPoints.copy();
		} else {
			currentSketch = MatrixUtils.createRealMatrix(featureSpace,
					currentPoints.getColumnDimension() + ell);
			
			RealVector vector = null;
			for (int eachRow = 0; eachRow < pastSketch.getRowDimension(); eachRow++) {
				vector = pastSketch.getRowVector(eachRow);
				vector = vector.append(currentPoints.getRowVector(eachRow));
				currentSketch.setRowVector(eachRow, vector);
			}
		}
		return currentSketch;
	}
	
	/**
	 * Returns (I − U·Uᵀ)·X, the part of each column orthogonal to the basis, since U's columns are
	 * orthonormal. Rows that do not match noOfFeatures raise MLException.
	 */
	private RealMatrix projection(RealMatrix normalizedNewPoints) throws MLException {

		if (sketch == null) {
			throw new MLException("Sketch Matrix is null!", null);
		}

		scores = new ArrayList<Double>();
		int featureSpace = sketch.getNoOfFeatures();
		RealMatrix identityMatrix = MatrixUtils.createRealIdentityMatrix(featureSpace);
		RealMatrix uReducedDimension = sketch.getUReducedDimension();
		try {
			RealMatrix product = uReducedDimension.multiply(uReducedDimension.transpose());
			RealMatrix identityProductDiff = identityMatrix.subtract(product);
			return identityProductDiff.multiply(normalizedNewPoints);
		} catch (DimensionMismatchException dMException) {
			throw new MLException("Incompatible data dimensions", dMException);
		}
	}
	
	/**
	 * Incremental unbiased update: for new size n, mean = (old mean × (n − 1) + x) / n and
	 * variance = ((n − 2)·old variance + (x − new mean)(x − old mean)) / (n − 1). Example: {1, 3}
	 * (mean 2, variance 2) plus 5 gives mean 3 and variance (2 + 2·3) / 2 = 4. With an empty list,
	 * mean and variance are written as 0 and the size is kept.
	 */
	private void updateThreshold(List<Double> scores) {
		double previousSize = sketch.getCurrentSize();
		double previousMean = sketch.getCurrentMean();
		double previousVariance = sketch.getCurrentVariance();
		
		double newPoint = 0; 
		
		double currentSize = previousSize;
		double currentMean = 0;
		double currentVariance = 0;
		for (int eachScore = 0; eachScore < scores.size(); eachScore++) {
			newPoint = scores.get(eachScore);
			currentSize += 1.0;
			currentMean = ((previousMean * previousSize) + newPoint) / currentSize;
			currentVariance = (((currentSize - 2) * previousVariance) + (newPoint - currentMean) * (newPoint - previousMean)) / (currentSize - 1);
			previousSize = currentSize;
			previousMean = currentMean;
			previousVariance = currentVariance;
		}
		
		sketch.setCurrentSize(currentSize);
		sketch.setCurrentMean(currentMean);
		sketch.setCurrentVariance(currentVariance);
		sketch.setCurrentCustomThreshold(currentMean + Math.sqrt(currentVariance));
	}
	
	/**
	 * Each range grows to the batch row maximum minus the stored minimum and never shrinks.
	 * Example: min 2, range 4 and new max 10 give range 8. Values below the old minimum scale to
	 * negatives.
	 */
	private double[] updateScalingRanges(RealMatrix updatePoints) {
		double[] scalingRanges = sketch.getScalingRanges();
		double[] minRanges = sketch.getMinRanges();
		
		double currentMaxValue = 0;
		for (int eachRow = 0; eachRow < sketch.getNoOfFeatures(); eachRow++) {
			currentMaxValue = updatePoints.getRowVector(eachRow).getMaxValue() - (minRanges == null ? 0 : minRanges[eachRow]);
			if (scalingRanges[eachRow] < currentMaxValue) {
				scalingRanges[eachRow] = currentMaxValue;
			}
		}
		sketch.setScalingRanges(scalingRanges);
		return scalingRanges;
	}
	
	/**
	 * Raises each range to the largest raw entry among the first normalIndices.size() columns of
	 * currentPoints; normalIndices must already be set by detect.
	 */
	private void updateScalingRangesWithNormalPoints(RealMatrix currentPoints) {
		
		int normalPoints = normalIndices.size();
		double[] scalingRanges = sketch.getScalingRanges();
		
		for (int eachFeature = 0; eachFeature < sketch.getNoOfFeatures(); eachFeature++) {
			for (int eachNormalIndex = 0; eachNormalIndex < normalPoints; eachNormalIndex++) {
				if (scalingRanges[eachFeature] < currentPoints.getEntry(eachFeature, 
						eachNormalIndex)) {
					
					scalingRanges[eachFeature] = currentPoints.getEntry(eachFeature, 
							eachNormalIndex);
				}
			}
		}
		sketch.setScalingRanges(scalingRanges);
	}
	
	/**
	 * Score = Euclidean norm of each residual column. A NaN norm counts as 0 and so never exceeds
	 * a non-negative threshold under the strict comparison.
	 */
	private void computeScores(RealMatrix projection) {
		scores = IntStream.range(0, projection.getColumnDimension())
				.mapToObj(projection::getColumnVector)
				.mapToDouble(RealVector::getNorm)
				.map(score -> {
					if (Double.isNaN(score)) 
						score = 0;
					return score;
				})
				.boxed().collect(Collectors.toList());
	}

	/**
	 * Returns the number of decimal places at the leading digit of the largest absolute entry.
	 * Example: 0.0123 has scale 4 and precision 3 and gives 2, and 123.4 gives −2 (hundreds).
	 * Entries under half that unit then round to 0; an all-zero vector gives 0.
	 */
	private int precisionScale(RealVector vector) {
		vector.mapToSelf(Math::abs);
		BigDecimal maxValue = new BigDecimal(vector.getMaxValue(), MathContext.UNLIMITED);
		return maxValue.scale() - maxValue.precision() + 1;
	}
	
	/**
	 * Always returns a new mutable list because the caller appends the current point. Custom-split
	 * static mode reads the weekday list; otherwise it reads the attribute's row of the merged
	 * matrix, or an empty list when none exists.
	 */
	private List<Double> getDataForRPCA(Granularity granularity, int dayOfWeek, 
			int eachAttribute, boolean customSplit) {
		
		if(granularity.equals(Granularity.STATIC) && customSplit)
			return new ArrayList<Double>(sketch.getLookUp().get(dayOfWeek).get(eachAttribute));
		
		RealMatrix granularitySpecificLookUp = sketch.getGranularitySpecificLookUp();
		if(granularitySpecificLookUp == null) {
			return new ArrayList<Double>();
		} else {
			double[] lookUpArray = granularitySpecificLookUp.getRow(eachAttribute);
			return DoubleStream.of(lookUpArray).boxed().collect(Collectors.toList());
		}
	}
	
	/**
	 * Concatenates weekday lists so the current day comes last, using keys 1–7 in Calendar order.
	 * Example: day 3 merges 4, 5, 6, 7, 1, 2, 3. Each feature keeps its newest values, up to the
	 * shortest feature's length capped by getCompatibleDimension. The weekday map is then cleared,
	 * so this runs once.
	 */
	private void mergeLookUp(int currentDay) {
		 HashMap<Integer, HashMap<Integer, ArrayList<Double>>> lookUp = sketch.getLookUp();
		 if (lookUp == null) {
			 return;
		 }
		 
		 HashMap<Integer, ArrayList<Double>> featureWiseMerge = new HashMap<Integer, ArrayList<Double>>();
		 HashMap<Integer, ArrayList<Double>> dayWiseLookUp = null;
		 
		 int featureSpace = sketch.getNoOfFeatures();
		 for(int eachFeature = 0; eachFeature < featureSpace; eachFeature++) {
			 featureWiseMerge.put(eachFeature, new ArrayList<Double>());
		 }
		 
		 // merge lookUp from next day of week till the last day of week
		 for(int eachDay = (currentDay + 1); eachDay <= 7; eachDay++) {
			 dayWiseLookUp = lookUp.get(eachDay);
			 for(int eachFeature = 0; eachFeature < featureSpace; eachFeature++) {
				 featureWiseMerge.get(eachFeature).addAll(dayWiseLookUp.get(eachFeature));
			 }
		 }
		 // merge lookUp from the first day of week to current day of week, inclusive
		 for(int eachDay = 1; eachDay <= currentDay; eachDay++) {
			 dayWiseLookUp = lookUp.get(eachDay);
			 for(int eachFeature = 0; eachFeature < featureSpace; eachFeature++) {
				 featureWiseMerge.get(eachFeature).addAll(dayWiseLookUp.get(eachFeature));
			 }
		 }

		 // getting minimum lookUpdimension feature wise lookup
		 int[] lookUpAvailabilityFeatureWise = new int[featureSpace];
		 for(int eachFeature = 0; eachFeature < featureSpace; eachFeature++) {
			 lookUpAvailabilityFeatureWise[eachFeature] = 
					 featureWiseMerge.get(eachFeature).size();
		 }
		 
		 
		 int lookUpDimension = IntStream.of(lookUpAvailabilityFeatureWise).min().getAsInt();
		 // set upper bound 
		 int compatibleDimension = getCompatibleDimension(featureSpace, lookUpDimension);
		 // If any feature has no values, no merged matrix is built and the weekday map is still
		 // cleared; getDataForRPCA then yields empty histories.
		 if(compatibleDimension == 0) {
			 sketch.setLookUp(null);
			 return;
		 }
		 double[][] mergedLookUp = new double[featureSpace][compatibleDimension];
			
		 // get last n data points from lookupdimension data
		 ArrayList<Double> eachFeatureLookUp = null;
		 double[] eachFeatureLookUpTrimmed = null;
		 int eachSampleSize = 0;
		 for(int eachFeature = 0; eachFeature < featureSpace; eachFeature++) {
			 eachFeatureLookUp = featureWiseMerge.get(eachFeature);
			 if(!eachFeatureLookUp.isEmpty()) {
				 eachFeatureLookUpTrimmed = eachFeatureLookUp.stream().mapToDouble(Double::doubleValue).toArray();
				 eachSampleSize = eachFeatureLookUpTrimmed.length;
				 mergedLookUp[eachFeature] = Arrays.copyOfRange(eachFeatureLookUpTrimmed, 
						eachSampleSize - compatibleDimension, eachSampleSize);  
			}
		 }

		 sketch.setGranularitySpecificLookUp(MatrixUtils.createRealMatrix(mergedLookUp));
		 sketch.setLookUp(null);
	}
	
	/**
	 * Keeps the newest retainDimension columns. Example: 700 columns with 672 retained keeps
	 * columns 28–699. A smaller matrix is returned as the same instance.
	 */
	protected RealMatrix trimLookUp(RealMatrix trainingPoints, int retainDimension) {
		int totalPoints = trainingPoints.getColumnDimension();
		if (totalPoints < retainDimension) {
			return trainingPoints;
		}
		
		return trainingPoints.getSubMatrix(0, trainingPoints.getRowDimension() - 1,
				  totalPoints - retainDimension, totalPoints - 1
				);
	}
	
	/**
	 * Each query appends one value per pending feature; org.json's getDouble throws if a pending
	 * key is missing from queryJSON. A feature reaching exactly RETAIN values moves from pending
	 * to the eligible batch, which is then added to the sketch in one call.
	 */
	protected void triggerIncrementalFeatureSpaceSketchUpdate(JSONObject queryJSON) {
		
		if (queryJSON == null) {
			return;
		}
		
		if (!sketch.anyPendingAdditions()) {
			return;
		}
		
		HashMap<String, ArrayList<Double>> pendingAdditions = sketch.getPendingAdditions();
		HashMap<String, double[]> eligibleAdditions = new HashMap<String, double[]>();
		
		ArrayList<Double> metrics = null;
		Set<String> pendingAdditionsSet = pendingAdditions.keySet();
		// iterate over a copy of the keys, as entries are removed inside the loop
		for (String eachNewFeature : new ArrayList<String>(pendingAdditionsSet)) {
			metrics = pendingAdditions.get(eachNewFeature);
			metrics.add(queryJSON.getDouble(eachNewFeature));
			
			if (metrics.size() == RETAIN) {
				eligibleAdditions.put(eachNewFeature, metrics.stream().mapToDouble(Double::doubleValue).toArray());
				pendingAdditions.remove(eachNewFeature);
			}			
		}

		if (!eligibleAdditions.isEmpty()) {
			new DynamicFeatureSpaceAdaptation().incrementalFeatureSpaceSketchUpdate(sketch, eligibleAdditions);
		}
	}
	
	/**
	 * Walks back from the last column: the final 24 columns become day 7, the 24 before them day
	 * 6, and so on down to day 1. Example: 200 columns give day 7 = 176–199 and day 1 = 32–55, and
	 * the first 32 columns are unused.
	 */
	private void frameLookUp(RealMatrix trainingPoints) throws MLException {
		int reverseIndex = trainingPoints.getColumnDimension();
		
		if (reverseIndex < MIN_TRAIN_POINTS) {
			throw new MLException("Insufficient training data", null);
		}
		
		HashMap<Integer, HashMap<Integer, ArrayList<Double>>> lookUp = new HashMap<Integer, HashMap<Integer, ArrayList<Double>>>();
		HashMap<Integer, ArrayList<Double>> featureWiseLookUp = null;
		
		int featureSpace = trainingPoints.getRowDimension();
		double[] dailyLookUp = null;
		for(int dayOfWeek = 7; dayOfWeek > 0; dayOfWeek--) {
			featureWiseLookUp = new HashMap<Integer, ArrayList<Double>>();
			for(int eachFeature = 0; eachFeature < featureSpace; eachFeature++) {
				dailyLookUp = Arrays.copyOfRange(trainingPoints.getRow(eachFeature), 
						reverseIndex - MIN_SEASON, reverseIndex);
				featureWiseLookUp.put( 
					eachFeature, 
					new ArrayList<Double>(
							DoubleStream.of(dailyLookUp).boxed().collect(Collectors.toList())
							));
			}
			reverseIndex-= MIN_SEASON;
			
			lookUp.put(dayOfWeek, featureWiseLookUp); 
		}
		sketch.setLookUp(lookUp);
	}
	

	/**
	 * Rolling window with the newest columns at the right end: new points fill from the end, then
	 * earlier lookup columns fill leftward until the cap is reached. Example: 10 features, 400
	 * previous and 20 new columns give 4200 ≥ 4096, so the window keeps 409 columns, made of 20
	 * new and the last 389 previous.
	 */
	protected void updateLookUp(RealMatrix updateLookUpMatrix) {
		// + new points   
		
		RealMatrix previousLookUp = sketch.getGranularitySpecificLookUp();
		int featureSpace = updateLookUpMatrix.getRowDimension(); 
		int updatePoints = updateLookUpMatrix.getColumnDimension();
		int previousPoints = previousLookUp == null ? 0 : previousLookUp.getColumnDimension();
		int totalPoints = updatePoints + previousPoints;
		int compatibleDimension = getCompatibleDimension(featureSpace, totalPoints);
		
		int eachUpdateColumn = compatibleDimension - 1;
		RealMatrix updatedMatrix = MatrixUtils.createRealMatrix(featureSpace, compatibleDimension);
		for (int eachcolumn = updatePoints - 1 ; (eachcolumn >= 0 && eachUpdateColumn >= 0);
				eachcolumn --, eachUpdateColumn --) { 
			updatedMatrix.setColumn(eachUpdateColumn, updateLookUpMatrix.getColumn(eachcolumn));
		}
		
		if (previousLookUp != null) {
			for (int eachColumn = previousPoints - 1; (eachColumn >= 0 && eachUpdateColumn >= 0);
					eachColumn --, eachUpdateColumn --) {
				updatedMatrix.setColumn(eachUpdateColumn,  previousLookUp.getColumn(eachColumn));
			}
		}
		sketch.setGranularitySpecificLookUp(updatedMatrix);
	}
	
	/**
	 * Acts only when the hour differs from the stored one. It then appends one randomly chosen
	 * normal column's raw values to today's list for each feature that holds values. When the
	 * stored hour was 0, each such list then drops its 48 oldest values, and a list shorter than
	 * 48 is kept whole. Needs the custom-split weekday map and a non-empty normalIndices.
	 */
	private void updateLookUp(RealMatrix currentPoints, 
			List<Integer> normalIndices, CurrentTime currentTime) throws MLException { 
		
		int weekDay = currentTime.getDayOFWeek();
		int hourOfDay = currentTime.getHourOfDay();
		int featureSpace = sketch.getNoOfFeatures();
		int currentHour = sketch.getCurrentHour();
		
		int normalSampleIndex = normalIndices.get(
				(int) Math.floor(Math.random() * normalIndices.size())
				);
		int dailyCleanWindow = DAY_CLEAN_WINDOW; 
		
		HashMap<Integer, HashMap<Integer, ArrayList<Double>>> previousPoints = sketch.getLookUp();
		HashMap<Integer, ArrayList<Double>> currentDayPoints = previousPoints.get(weekDay);
		
		if (hourOfDay != currentHour) { //hour changed
			for(int eachFeature = 0; eachFeature < featureSpace; eachFeature++) {
				if(Utils.hasValue(currentDayPoints.get(eachFeature))) {
					currentDayPoints.get(eachFeature).add(
							currentPoints.getEntry(eachFeature, normalSampleIndex));
					
					if(currentHour == 0) { //day changing, so reset 
						ArrayList<Double> weekDaySplit = new ArrayList<Double>(
								currentDayPoints.get(eachFeature));
						if(weekDaySplit.size() < dailyCleanWindow) {
							dailyCleanWindow = 0;
						}
						currentDayPoints.put(eachFeature, new ArrayList<Double>(
								weekDaySplit.subList(dailyCleanWindow, weekDaySplit.size())));
					}
				}	
			}
			sketch.setCurrentHour(hourOfDay);
			previousPoints.put(weekDay, currentDayPoints);
		}
	}

	/**
	 * Inserts one random column's values at index hourOfDay, or hourOfDay + 24 once feature 0
	 * holds more than 24 values; List.add shifts later entries, so each list grows by one.
	 * Example: 30 values at hour 5 insert at index 29, and at hour 6 the index 30 throws.
	 */
	private void addToLookUp(RealMatrix updatePoints, CurrentTime currentTime) throws MLException {
		int addPointIndex = (int) Math.floor(
				Math.random() * updatePoints.getColumnDimension()
				);
		
		HashMap<Integer, ArrayList<Double>> weekDayLookUp = sketch.getLookUp().get(currentTime.getDayOFWeek());
		int lookUpPointsCollected = weekDayLookUp.get(0).size();
		int replaceAtIndex = currentTime.getHourOfDay();
		if ( lookUpPointsCollected > MIN_SEASON) {
			replaceAtIndex += MIN_SEASON;
		}
		
		if ( replaceAtIndex >= lookUpPointsCollected) {
			throw new MLException("Inappropriate update timestamp", null);
		}
		
		for(int eachFeature = 0; eachFeature < sketch.getNoOfFeatures(); eachFeature++) {
			weekDayLookUp.get(eachFeature).add(
					replaceAtIndex, updatePoints.getEntry(eachFeature, addPointIndex));
		}
	}
	
	
	/*
	 * -----------------------------  unused methods  -----------------------------------------------
	 */
	
	// similar to frameLookUp
	private void populateDay(int dayOfWeek, RealMatrix pastWeek) throws MLException {
		
		// Stores every column of pastWeek as the given weekday's lists, creating the weekday map
		// if absent and replacing any earlier entry for that day.
		int featureSpace = sketch.getNoOfFeatures();
		if(pastWeek.getRowDimension() != featureSpace) {
			throw new MLException("Dimension mismatch in feature space", null);
		}
		
		HashMap<Integer, ArrayList<Double>> featureWiseLookUp = new HashMap<Integer, ArrayList<Double>>();
		ArrayList<Double> points = null;
		
		for(int eachFeature = 0; eachFeature < featureSpace; eachFeature++) {
			points = new ArrayList<Double>(
					DoubleStream.of(pastWeek.getRow(eachFeature)).boxed().collect(Collectors.toList())
					);
			featureWiseLookUp.put( eachFeature,  points);
		}
		
		HashMap<Integer, HashMap<Integer, ArrayList<Double>>> lookUp;
		if(sketch.getLookUp() == null) {
			lookUp = new HashMap<Integer, HashMap<Integer, ArrayList<Double>>>();
		} else {
			lookUp = sketch.getLookUp();
		}
		
		lookUp.put(dayOfWeek, featureWiseLookUp);
		sketch.setLookUp(lookUp);
	}
	
	// caps the lookup size so that the matrix stays within the upper bound
	private int getCompatibleDimension(int featureSpace, int dimension) {
		// Integer division, and the check is inclusive: 10 features with 500 columns give 5000 ≥
		// 4096 and return 409, while 16 × 256 = 4096 returns 256.
		if (featureSpace * dimension >= REAL_MATRIX_UPPER_BOUND) {
			return REAL_MATRIX_UPPER_BOUND / featureSpace;
		}
		return dimension;
	}
	
	
	/**
	 * Reads the weekday (Calendar numbering, 1 = Sunday to 7 = Saturday, matching the lookup keys)
	 * and the 0–23 hour once per detect call; the getters throw if a field still holds −1.
	 */
	class CurrentTime {
		private int dayOfWeek = -1;
		private int hourOfDay = -1;
		
		public CurrentTime(Calendar timeInstance) {
			dayOfWeek = timeInstance.get(Calendar.DAY_OF_WEEK);
			hourOfDay = timeInstance.get(Calendar.HOUR_OF_DAY);
		}
		
		public int getDayOFWeek() throws MLException {
			if (dayOfWeek == -1)
				throw new MLException("Could not get current time instance.", null);
			return dayOfWeek;
		}

		public int getHourOfDay() throws MLException {
			if (hourOfDay == -1)
				throw new MLException("Could not get current time instance.", null);
			return hourOfDay;
		}
	}
}
