/*
 * Tracks, for each configured time granularity, whether an incoming batch of vectors has crossed
 * into a new time chunk, and keeps per-granularity state to feed a sketch update. trackForUpdates
 * maps the timestamp to a chunk number for each granularity and hands the batch to
 * aggregateOrSpan. That method either folds the batch into running per-feature means or, for
 * granularities finer than the current one, fills a synthetic matrix spread around the feature
 * statistics. getUpdateMatrix later hands back whichever was built and resets it. setGranularity
 * must be called before trackForUpdates, because ranks are looked up for the current granularity.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Random;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * 
 * Class to handle multiple configurations of granularity.
 *
 */
public class GranularityHandler implements Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * Ranks run from finest (STATIC, 0) to coarsest (YEARLY, 6). aggregateOrSpan compares them to
	 * decide whether a target granularity aggregates or is spanned.
	 */
	protected static final HashMap <StreamingAnomalyDetector.Granularity, Integer> GRANULARITY_RANKS = new HashMap <StreamingAnomalyDetector.Granularity, Integer>(){
		private static final long serialVersionUID = 1L;
	{
		put(StreamingAnomalyDetector.Granularity.STATIC, 0);
		put(StreamingAnomalyDetector.Granularity.HOURLY, 1);
		put(StreamingAnomalyDetector.Granularity.DAILY, 2);
		put(StreamingAnomalyDetector.Granularity.WEEKLY, 3);
		put(StreamingAnomalyDetector.Granularity.MONTHLY, 4);
		put(StreamingAnomalyDetector.Granularity.QUARTERLY, 5);
		put(StreamingAnomalyDetector.Granularity.YEARLY, 6);
	}};
	
	private HashMap <StreamingAnomalyDetector.Granularity, GranularityTracker> tracker = null;
	private StreamingAnomalyDetector.Granularity granularity = null;
		
	protected GranularityHandler(){
		
	}
	
	/**
	 * Each tracker starts at the chunk that timeInstance falls in, so the first batch in the same
	 * chunk reports no update.
	 */
	protected GranularityHandler(HashSet < StreamingAnomalyDetector.Granularity > granularities, Calendar timeInstance, BasicStatistics[] statistics){
		// create tracker variables
		this.tracker = new HashMap <StreamingAnomalyDetector.Granularity, GranularityTracker>();
		for (StreamingAnomalyDetector.Granularity eachGranularity : granularities) {
			// Every tracker receives the same statistics array, so the statistics one tracker
			// updates while spanning are seen by all the others.
			tracker.put(eachGranularity, new GranularityTracker(getTimeChunk(eachGranularity, timeInstance), statistics) );
		}
	}
	
	protected GranularityHandler(StreamingAnomalyDetector.Granularity granularity, HashMap <StreamingAnomalyDetector.Granularity, GranularityTracker> tracker){
		this.granularity = granularity;
		this.tracker = tracker;
	}
	
	protected HashSet < StreamingAnomalyDetector.Granularity > trackForUpdates(Calendar timeInstance, RealMatrix currentVectors, boolean querySyncWithGranularity) {
		HashSet < StreamingAnomalyDetector.Granularity >  updateRequired = new HashSet < StreamingAnomalyDetector.Granularity > ();
		
		int currentChunk = 0;
		GranularityTracker eachTracker =  null;
		for (StreamingAnomalyDetector.Granularity eachGranularity: tracker.keySet()) {
			currentChunk = getTimeChunk(eachGranularity, timeInstance);
			eachTracker = tracker.get(eachGranularity);
			if (aggregateOrSpan(currentChunk, eachGranularity, eachTracker, currentVectors, querySyncWithGranularity)) {
				updateRequired.add(eachGranularity);
			}
		}
		
		return updateRequired;
	}
	
	/**
	 * Chunks are only compared for inequality, so each value just needs to change when the period
	 * changes. STATIC has no case and always maps to 0, so it never reports a change.
	 */
	protected int getTimeChunk(StreamingAnomalyDetector.Granularity givenGranularity, Calendar timeInstance){
		switch(givenGranularity) {
			case HOURLY:
				return timeInstance.get(Calendar.HOUR_OF_DAY);
			
			case DAILY:
				return timeInstance.get(Calendar.DAY_OF_YEAR); 
			
			case WEEKLY:
				return timeInstance.get(Calendar.WEEK_OF_YEAR);
				
			case MONTHLY:
				return timeInstance.get(Calendar.MONTH);
			
			case QUARTERLY:
				// For example, August has MONTH 7, giving 7/3 + 1 = 3, so quarters run from 1 to
				// 4.
				return (timeInstance.get(Calendar.MONTH)/3) + 1; // +1 as month is zero indexed
				
			case YEARLY:
				return timeInstance.get(Calendar.YEAR); 
			
			default: 
				return 0;
		}
	}
	
	private boolean aggregateOrSpan(int currentChunk, StreamingAnomalyDetector.Granularity targetGranularity, 
			GranularityTracker targetGranularityTracker, RealMatrix normalVectors, boolean querySyncWithGranularity) {
		
		int currentRank = GRANULARITY_RANKS.get(granularity);
		int targetRank = GRANULARITY_RANKS.get(targetGranularity);
		// In synced mode, only the current granularity and coarser ones keep aggregates. Finer
		// ones are rebuilt by spanning only when their chunk changes, and the stored chunk is
		// advanced so the change is reported once.
		if (querySyncWithGranularity) {
			if (targetRank >= currentRank) {
				// either present in the hierarchy or at a higher hierarchy
				targetGranularityTracker.updateAggregates(normalVectors);
			}
			
			if (targetGranularityTracker.getRecentTimeChunk() != currentChunk) {
				// perform spanning for higher granularity
				if (targetRank < currentRank) {
					// Only the first column of the batch is spanned. The width comes from the
					// current granularity; for example, a HOURLY target under WEEKLY gives 24 * 7
					// = 168 columns.
					targetGranularityTracker.spanForHigherGranularity(normalVectors.getColumn(0), estimateSpanWindow(targetGranularity));		
				}
				
				targetGranularityTracker.setRecentTimeChunk(currentChunk);
				return true;
			}
		} else {
			// In this mode the stored chunk is not advanced, so later calls keep returning true
			// until setRecentTimeChunk is called.
			targetGranularityTracker.updateAggregates(normalVectors);
			if (targetGranularityTracker.getRecentTimeChunk() != currentChunk) {
				// time chunk changed - update required
				return true;
			}
		}
		
		return false;
	}

	/**
	 * With assumption that a month has 30 days, quarter has 90 days, a year has 365 days and 52 weeks
	 * @param targetGranularity
	 * @return
	 */
	private int estimateSpanWindow(StreamingAnomalyDetector.Granularity targetGranularity) {
		// The count is how many target periods fit in one period of the current granularity. Any
		// pair not listed here returns 0.
		switch (targetGranularity){
			case HOURLY:
				switch(granularity) {
					case DAILY: return 24;
					case WEEKLY: return 24 * 7;
					case MONTHLY: return 24 * 30;
					case QUARTERLY: return 24 * 90;
					case YEARLY: return 24 * 365;
				    default: return 0;
				}	
			
			case DAILY:
				switch(granularity) {
					case WEEKLY: return 7;
					case MONTHLY: return 30;
					case QUARTERLY: return 90;
					case YEARLY: return 365;
					default: return 0;
				}
			
			case WEEKLY:
				switch(granularity) {
					case MONTHLY: 		return 4;
					case QUARTERLY:		return 4 * 3;
					case YEARLY:		return 52;
					default: 			return 0;
				}
					
			case MONTHLY:
				switch(granularity) {
					case QUARTERLY: 	return 3;
					case YEARLY:		return 12;
				    default: 			return 0;
				}
				
			case QUARTERLY:
				switch(granularity) {
					case YEARLY:		return 4;
					default: 			return 0;
				}
			
			default: return 0;
			
		}
	}
	
	/**
	 * Each row of data is one feature, and it gets its own BasicStatistics built from that row's
	 * values.
	 */
	protected static BasicStatistics[] generateBasicStatistics (RealMatrix data) throws MLException {
		int featureSpace = data.getRowDimension();
		BasicStatistics[] basicStatistics = new BasicStatistics[featureSpace];
		
		for (int eachFeature = 0; eachFeature < featureSpace; eachFeature++) {
			basicStatistics[eachFeature] = new BasicStatistics(data.getRow(eachFeature));
		}
		
		return basicStatistics;
	}

	protected StreamingAnomalyDetector.Granularity getGranularity() {
		return granularity;
	}

	protected GranularityHandler setGranularity(StreamingAnomalyDetector.Granularity granularity) {
		this.granularity = granularity;
		return this;
	}
	
	protected HashMap <StreamingAnomalyDetector.Granularity, GranularityTracker> getTracker() {
		return tracker;
	}

	protected GranularityHandler setTracker(HashMap <StreamingAnomalyDetector.Granularity, GranularityTracker> tracker) {
		this.tracker = tracker;
		return this;
	}

	protected GranularityTracker getGranularityTracker(StreamingAnomalyDetector.Granularity givenGranularity) throws MLException{
		
		try {
			// A tracker map that is null also raises a NullPointerException here, so it gets the
			// same MLException as an unconfigured granularity.
			return Objects.requireNonNull(tracker.get(givenGranularity));
		}catch (NullPointerException nPException) {
			throw new MLException(StatusCode.INTERNAL_SERVER_ERROR,
					"Update trial for granularity that is not configured !", null);
		}
		
	}
	
	/**
	 * Holds one granularity's state: the last chunk seen, a running mean per feature with the
	 * number of points behind it, the shared statistics, and an optional spanned matrix.
	 */
	static class GranularityTracker implements Serializable{
		private static final long serialVersionUID = 1L;
		
		private int recentTimeChunk = 0;
		private int aggregateWindow = 0; 
		private double[] aggregates = null;
		private BasicStatistics[] statistics = null;
		private RealMatrix spannedMatrix = null;
		
		protected GranularityTracker(){
			
		}
		
		protected GranularityTracker(int recentTimeChunk, BasicStatistics[] statistics){
			this.recentTimeChunk = recentTimeChunk;
			this.aggregates = new double[statistics.length];
			this.statistics = statistics;
		}
		
		protected void updateAggregates(RealMatrix normalVectors) {
			int featureSpace = normalVectors.getRowDimension();
			int newPoints = normalVectors.getColumnDimension();
			int currentAggregateWindow = aggregateWindow + newPoints;
			double eachFeatureSum = 0;
			
			for (int eachFeature = 0; eachFeature < featureSpace; eachFeature++) {
				
				for (double eachValue:normalVectors.getRow(eachFeature)) {
					eachFeatureSum += eachValue;
				}
				// Running mean over all points since the last reset. For example, a mean of 2.0
				// over 4 points plus 2 new values summing to 9 gives (8 + 9) / 6 ≈ 2.83. The batch
				// may not have more rows than aggregates has entries.
				aggregates[eachFeature] = ( (aggregates[eachFeature] * aggregateWindow) + eachFeatureSum) / currentAggregateWindow;
				eachFeatureSum = 0;
			}
			
			aggregateWindow = currentAggregateWindow;
		}
		
		/**
		 * Span for higher granularity using the distribution of the recently observed vector.
		 * @param normalVector
		 * @param spanWindow
		 */
		protected void spanForHigherGranularity(double[] normalVector, int spanWindow) {
			int featureSpace = normalVector.length;
			spannedMatrix = MatrixUtils.createRealMatrix(featureSpace, spanWindow);
			double[] gaussianNoise = new double[spanWindow];
			// The fixed seed makes every call draw the same noise sequence.
			Random randomGenerator = new Random(123456789L); // Fixed seed for reproducibility
			for (int eachSpan = 0; eachSpan < spanWindow; eachSpan++) {
				// add gaussian noise to the input to capture the 'variation' 
				// random noise must be normally distributed -> interpreted as variation in a set of occurrences
				gaussianNoise[eachSpan] = Math.abs(randomGenerator.nextGaussian());
			}
			
			double mean = 0, stdev = 0;
			BasicStatistics eachFeatureStatistics = null;
			for (int eachFeature = 0; eachFeature < featureSpace; eachFeature++) {
				eachFeatureStatistics = statistics[eachFeature]; 
				// The observed value is added to the running statistics first, so the mean and
				// standard deviation used below include it.
				eachFeatureStatistics.updateStatistics(normalVector[eachFeature]);
				mean = eachFeatureStatistics.getMean();
				stdev = eachFeatureStatistics.getStandardDeviation();
				for (int eachSpan = 0; eachSpan < spanWindow; eachSpan++) {
					// All features share the same noise pattern along the span, each scaled by its
					// own standard deviation.
					spannedMatrix.setEntry(eachFeature, eachSpan, ((gaussianNoise[eachSpan] * stdev) + mean));
				}
			}
		}

		protected void setRecentTimeChunk(int recentTimeChunk) {
			this.recentTimeChunk = recentTimeChunk;
		}

		protected int getRecentTimeChunk() {
			return recentTimeChunk;
		}
		
		protected double[] getAggregates() {
			return aggregates;
		}
		
		protected BasicStatistics[] getStatistics() {
			return statistics;
		}
		
		protected RealMatrix getUpdateMatrix() {
			RealMatrix updateMatrix = null;
			// A pending spanned matrix takes priority and is handed out once. In that branch the
			// aggregates are left untouched for a later call.
			if (spannedMatrix != null) {
				updateMatrix = spannedMatrix;
				spannedMatrix = null; // clean the matrix
			} else {
				// The column is built from the current means before they are zeroed, and the
				// window count is reset so the next mean starts fresh.
				updateMatrix = MatrixUtils.createColumnRealMatrix(aggregates);
				// clear aggregate data
				Arrays.fill(aggregates, 0);
				aggregateWindow = 0;
			}
			
			return updateMatrix;
		}

	}
}
