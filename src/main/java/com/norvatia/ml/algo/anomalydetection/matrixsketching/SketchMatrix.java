package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.esotericsoftware.kryo.serializers.VersionFieldSerializer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.math3.linear.RealMatrix;
import org.json.JSONArray;

/**
 * <p>
 * The sketch of the model is represented by this class.
 * </p>
 * 
 */

public class SketchMatrix implements Serializable{

  /**
   * Fields marked Since(1) are read by Kryo's VersionFieldSerializer only from data written at
   * version 1 or later. For older data they keep their declared defaults, which are null here, so
   * readers must handle null for each of them.
   */
  private static final long serialVersionUID = 2L;
  /**
   * Boolean rather than boolean, so null means not set. isDeepExplain can return null, and
   * unboxing it in a boolean condition throws NullPointerException.
   */
  private Boolean deepExplain = null;
  @VersionFieldSerializer.Since(1)
  private Boolean customSplit = null;
  private int ell                                = 0;
  private int noOfFeatures                       = 0;
  private int reducedDimension                   = 0;
  private int currentHour                        = -1;
  private double currentThreshold                = 0.0;
  private double currentCustomThreshold          = 0.0;
  private double currentSize                     = 0.0;
  private double currentMean                     = 0.0;
  private double currentVariance                 = 0.0;
  private double[] scalingRanges                 = null;
  @VersionFieldSerializer.Since(1)
  private double[] minRanges                     = null;
  @VersionFieldSerializer.Since(1)
  private String timeZoneId                      = null;
  private RealMatrix sketchUpdateMatrix          = null;
  private RealMatrix randomizedSketchUpdateMatrix= null;
  private RealMatrix uReducedDimension           = null;
  @VersionFieldSerializer.Since(1)
  private RealMatrix granularitySpecificLookUp   = null;
  private HashMap<Integer, HashMap<Integer, ArrayList<Double>>> lookUp = null;
  /**
   * Defaults to SKETCH_UPDATE when no algorithm is set.
   */
  private StreamingAnomalyDetector.MatrixSketchingType sketchingAlgorithm = StreamingAnomalyDetector.MatrixSketchingType.SKETCH_UPDATE;
  private ConceptDriftTracker conceptDriftTracker= null;
  @VersionFieldSerializer.Since(1)
  private GranularityHandler granularityHandler  = null;
  @VersionFieldSerializer.Since(1)
  private JSONArray attributeOrder               = null;
  @VersionFieldSerializer.Since(1)
  private JSONArray pendingDeletions             = null;
  @VersionFieldSerializer.Since(1)
  private HashMap<String, ArrayList<Double>> pendingAdditions
                                                 = null;

  /**
   * Returns deepExplain flag 
   * @return Boolean
   */
  public Boolean isDeepExplain() {
    return deepExplain;
  }
  
  /**
   * Sets deepExplain flag 
   */
  public void setDeepExplain(Boolean deepExplain) {
    this.deepExplain = deepExplain;
  }
  
  /**
   * Returns customSplit flag 
   * @return Boolean
   */
  public Boolean getCustomSplit() {
    return customSplit;
  }
  
  /**
   * Sets customSplit flag 
   */
  public void setCustomSplit(Boolean customSplit) {
    this.customSplit = customSplit;
  }
  
  /**
   * Returns the length of each sketch after sketching a portion of the matrix
   * 
   * @return int
   */
  public int getEll() {
    return ell;
  }

  /**
   * Sets number of rows in each matrix after dimensional reduction
   * 
   * @param ell
   *          number of rows in each matrix after dimensional reduction
   */
  public void setEll(int ell) {
    this.ell = ell;
  }

  /**
   * Returns the number of features.
   * 
   * @return int
   */
  public int getNoOfFeatures() {
    return noOfFeatures;
  }

  public void setNoOfFeatures(int noOfFeatures) {
    this.noOfFeatures = noOfFeatures;
  }

  /**
   * Returns the reduced feature space of out data matrices
   * 
   * @return Integer
   */
  public int getReducedDimension() {
    return reducedDimension;
  }

  /**
   * Sets the reduced feature space
   * 
   * @param reducedDimension
   *          the reduced feature space
   */
  public void setReducedDimension(int reducedDimension) {
    this.reducedDimension = reducedDimension;
  }

  /**
   * Returns the hour at which current threshold is valid
   * 
   * @return int
   */
  public int getCurrentHour() {
    return currentHour;
  }

  /**
   * Sets the hour at which current threshold is valid
   * 
   * @param currentHour
   */
  public void setCurrentHour(int currentHour) {
    this.currentHour = currentHour;
  }

  /**
   * Returns current effective threshold
   * 
   * @return double
   */
  public double getCurrentThreshold() {
    return currentThreshold;
  }

  /**
   * Sets current effective threshold
   * 
   * @param currentThreshold
   */
  public void setCurrentThreshold(double currentThreshold) {
    this.currentThreshold = currentThreshold;
  }

  /**
   * Returns current custom threshold
   * 
   * @return double
   */
  public double getCurrentCustomThreshold() {
    return currentCustomThreshold;
  }

  /**
   * Sets current custom threshold
   * 
   * @param currentCustomThreshold
   *          double
   */
  public void setCurrentCustomThreshold(double currentCustomThreshold) {
    this.currentCustomThreshold = currentCustomThreshold;
  }

  /**
   * Returns the number of vectors in each hour-specific stream
   * 
   * @return double
   */
  public double getCurrentSize() {
    return currentSize;
  }

  /**
   * Sets the number of vectors until the current instance of time
   * 
   * @param currentSize
   *          the number of vectors until the current instance of time
   */
  public void setCurrentSize(double currentSize) {
    this.currentSize = currentSize;
  }

  /**
   * Returns the current mean of running incoming samples
   * 
   * @return double
   */
  public double getCurrentMean() {
    return currentMean;
  }

  /**
   * Sets the current mean of running incoming samples
   * 
   * @param currentMean
   */
  public void setCurrentMean(double currentMean) {
    this.currentMean = currentMean;
  }

  /**
   * Returns the current variance in incoming samples
   * 
   * @return double
   */
  public double getCurrentVariance() {
    return currentVariance;
  }

  /**
   * Sets the current variance in incoming samples
   * 
   * @param currentVariance
   */
  public void setCurrentVariance(double currentVariance) {
    this.currentVariance = currentVariance;
  }

  /**
   * Returns the scaling ranges for all features
   * 
   * @return Array
   */
  public double[] getScalingRanges() {
    // Returns the stored array itself, so element changes made by the caller alter this sketch.
    return scalingRanges;
  }

  /**
   * Sets the scaling ranges for all features
   * 
   * @param scalingRanges
   *          the scaling ranges for all features
   */
  public void setScalingRanges(double[] scalingRanges) {
    this.scalingRanges = scalingRanges;
  }

  public double[] getMinRanges() {
	return minRanges;
  }
  
  public void setMinRanges(double[] minRanges) {
	this.minRanges = minRanges;
  }

  public String getTimeZoneId() {
	return timeZoneId;
  }

  public void setTimeZoneId(String timeZoneId) {
	this.timeZoneId = timeZoneId;
  }
  
  public JSONArray getAttributeOrder() {
	return attributeOrder;
  }
  
  public void setAttributeOrder(JSONArray attributeOrder) {
	this.attributeOrder = attributeOrder;
  }

  public JSONArray getPendingDeletions() {
    return pendingDeletions;
  }

  public void setPendingDeletions(JSONArray pendingDeletions) {
    this.pendingDeletions = pendingDeletions;
  }
  
  /**
   * Appends the given attribute names, creating the container lazily. A null field makes putAll
   * throw NullPointerException; the field is then replaced by an empty array and the call is
   * repeated against it.
   */
  protected void updatePendingDeletions(JSONArray pendingDeletions) {
	try {
      this.pendingDeletions.putAll(pendingDeletions);
    } catch (NullPointerException nPE) {
      this.pendingDeletions = new JSONArray();
      updatePendingDeletions(pendingDeletions);
    }
  }
  
  /**
   * Null and empty both count as no pending deletions.
   */
  protected boolean anyPendingDeletions() {
	return pendingDeletions != null && !pendingDeletions.isEmpty();
  }
  
  public HashMap<String, ArrayList<Double>> getPendingAdditions() {
    return pendingAdditions;
  }

  public void setPendingAdditions(HashMap<String, ArrayList<Double>> pendingAdditions) {
    this.pendingAdditions = pendingAdditions;
  }
  
  /**
   * Same lazy creation as updatePendingDeletions. putAll adds the given entries, and a key that is
   * already present has its list replaced.
   */
  protected void updatePendingAdditions(HashMap<String, ArrayList<Double>> pendingAdditions) {
	try {
      this.pendingAdditions.putAll(pendingAdditions);
    } catch (NullPointerException npE) {
      this.pendingAdditions = new HashMap<>();
      updatePendingAdditions(pendingAdditions);
    }
  }
  
  /**
   * Null and empty both count as no pending additions.
   */
  protected boolean anyPendingAdditions() {
	return pendingAdditions != null && !pendingAdditions.isEmpty();
  }

  /**
   * Returns sketch matrix obtained after applying Sketch-Update process on
   * incoming data vectors
   * 
   * @return RealMatrix
   */
  public RealMatrix getSketchUpdateMatrix() {
    return sketchUpdateMatrix;
  }

  /**
   * Sets
   * 
   * @param sketchUpdateMatrix
   *          Sets sketch matrix obtained after applying Sketch-Update process
   *          on incoming data vectors
   */
  public void setSketchUpdateMatrix(RealMatrix sketchUpdateMatrix) {
    this.sketchUpdateMatrix = sketchUpdateMatrix;
  }

  /**
   * Return the sketch matrices obtained during Randomized-Sketch Update process
   * 
   * @return RealMatrix
   */
  public RealMatrix getRandomizedSketchUpdateMatrix() {
    return randomizedSketchUpdateMatrix;
  }

  /**
   * Sets the sketch matrices obtained during Randomized-Sketch Update process
   * 
   * @param randomizedSketchUpdateMatrix
   *          the sketch matrices obtained during Randomized-Sketch Update
   *          process
   */
  public void setRandomizedSketchUpdateMatrix(RealMatrix randomizedSketchUpdateMatrix) {
    this.randomizedSketchUpdateMatrix = randomizedSketchUpdateMatrix;
  }

  /**
   * Returns the U-matrix of size reducedDimension x featureSpace after
   * Dimensional reduction
   * 
   * @return RealMatrix
   */
  public RealMatrix getUReducedDimension() {
    return uReducedDimension;
  }

  /**
   * Sets the U-matrix of size reducedDimension x featureSpace after Dimensional
   * reduction
   * 
   * @param uReducedDimension
   *          the U-matrix of size reducedDimension x featureSpace after
   *          Dimensional reduction
   */
  public void setUReducedDimension(RealMatrix uReducedDimension) {
    this.uReducedDimension = uReducedDimension;
  }
  
  /**
   * Returns the fixed size matrix specific to a granularity handler
   * when configured. A = [x1 x2 x3 x4 ...  xn] of sketch matrix in each
   * states/time-frames will be stored as AA^T in columns, all flattened
   * out avoiding the need of singular value decomposition and storing all
   * the states in the memory. 
   * @return RealMatrix
   */
  public RealMatrix getGranularitySpecificLookUp() {
    return granularitySpecificLookUp;
  }
  
  /**
   * Set the fixed size matrix for the given granularity handler. A = [x1 x2 x3 x4 ...  xn] 
   * of sketch matrix in each states/time-frames will be stored as AA^T in columns,
   * all flattened out avoiding the need of singular value decomposition and storing 
   * all the states in the memory. 
   * @param granularitySpecificLookUp
   */
  public void setGranularitySpecificLookUp(RealMatrix granularitySpecificLookUp) {
    this.granularitySpecificLookUp = granularitySpecificLookUp;
  }

  /**
   * Returns a lookup table using HashMap to retrieve U-matrix corresponding to
   * the particular hour-of-the-day & retrained model count, thereby preventing
   * storing the full usage history.
   * 
   * @return HashMap<Integer, HashMap<Integer, ArrayList<Double>>>
   */
  public HashMap<Integer, HashMap<Integer, ArrayList<Double>>> getLookUp() {
    return lookUp;
  }

  /**
   * Sets a lookup table using HashMap to retrieve U-matrix corresponding to the
   * particular hour-of-the-day & retrained model count.
   * 
   * @param lookUp
   *          the lookUp table for hour-specific U-matrix
   */
  public void setLookUp(HashMap<Integer, HashMap<Integer, ArrayList<Double>>> lookUp) {
    this.lookUp = lookUp;
  }

  /**
   * Returns the {@link StreamingAnomalyDetector.MatrixSketchingType} being used by
   * {@link StreamingAnomalyDetector}
   * 
   * @return MatrixSketchingType
   */
  public StreamingAnomalyDetector.MatrixSketchingType getSketchingAlgorithm() {
    return sketchingAlgorithm;
  }

  /**
   * Sets the {@link StreamingAnomalyDetector.MatrixSketchingType} being used by
   * {@link StreamingAnomalyDetector}
   * 
   * @param sketchingAlgorithm
   *          the {@link StreamingAnomalyDetector.MatrixSketchingType} being used by
   *          {@link StreamingAnomalyDetector}
   */
  public void setSketchingAlgorithm(StreamingAnomalyDetector.MatrixSketchingType sketchingAlgorithm) {
    this.sketchingAlgorithm = sketchingAlgorithm;
  }

  /**
   * Returns the concept drift tracker which corresponds to all the current
   * configurations enforced for the concept drift identification and resolution
   * techniques.
   * 
   * @return ConceptDriftTracker
   */
  public ConceptDriftTracker getConceptDriftTracker() {
    return conceptDriftTracker;
  }

  /**
   * Sets the ConceptDriftTracker which corresponds to all the current
   * configurations enforced for the concept drift identification and resolution
   * techniques.
   * 
   * @param conceptDriftTracker
   *          ConceptDriftTracker
   */
  public void setConceptDriftTracker(ConceptDriftTracker conceptDriftTracker) {
    this.conceptDriftTracker = conceptDriftTracker;
  }
  
  /**
   * Returns the granularity handler which keeps track of previously
   * trained states for re-use according to the time-frame of operation.
   * 
   * @return GranularityHandler
   */
  public GranularityHandler getGranularityHandler() {
    return granularityHandler;
  }
  
  /**
   * Sets the granularity handler 
   * @param granularityHandler
   */
  public void setGranularityHandler(GranularityHandler granularityHandler) {
    this.granularityHandler = granularityHandler;
  }
  
  /**
   * Requires granularityHandler to be set already; with a null handler this throws
   * NullPointerException. The protected overload updates the existing handler in place, while the
   * public setter replaces it.
   */
  protected void setGranularityHandler(StreamingAnomalyDetector.Granularity granularity, 
                                       HashMap<StreamingAnomalyDetector.Granularity, GranularityHandler.GranularityTracker> tracker) {
	this.granularityHandler.setGranularity(granularity).setTracker(tracker);
  }
}
