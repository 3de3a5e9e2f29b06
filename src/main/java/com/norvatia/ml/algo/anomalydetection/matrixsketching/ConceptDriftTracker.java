package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * 
 * Class to track and identify concept drift in data streams.
 *
 */
public class ConceptDriftTracker implements Serializable{
	
	private static final long serialVersionUID = 1L;
	private int cdIdentificationWindow = 288;
	private int currentCount = 0;
	private double conceptDriftTolerance = 0.75;
	private LinkedList < Boolean > anomalyChronology = null;
	
	/**
	 * This constructor leaves the chronology null. Call restartConceptDriftTracking before update
	 * or updateCDIdentificationWindow.
	 */
	public ConceptDriftTracker(){
		
	}

	protected ConceptDriftTracker(int cdIdentificationWindow, double conceptDriftTolerance) {
		this.cdIdentificationWindow = cdIdentificationWindow;
		this.conceptDriftTolerance = conceptDriftTolerance;
		anomalyChronology = new LinkedList < Boolean > ();
	}

	protected boolean isDriftIdentified() {
		// Drift needs the anomaly count to strictly exceed tolerance times window. For example,
		// 0.75 * 288 = 216, so it takes 217 anomalies.
		return (currentCount > (conceptDriftTolerance * cdIdentificationWindow));
	}

	protected void update(List < Integer > anomalyIndices, int sampleSize) {
		// remove if it contains items that are no longer in cdIdentificationWindow
		if (anomalyChronology.size() >= cdIdentificationWindow) {
			// Once the window is full, the sampleSize oldest entries are dropped before the new
			// ones are added. For example, at 288 entries with sampleSize 10, ten are removed and
			// ten appended. sampleSize must not exceed the list length, since removeFirst throws
			// on an empty list.
			for (int eachRemoval = 0; eachRemoval < sampleSize; eachRemoval++) {
				if (anomalyChronology.removeFirst())
					--currentCount; // decrement count
			}
		}

		// index 0 corresponds to the vector that was oldest to occur
		for (int eachSample = 0; eachSample < sampleSize; eachSample++) {
			// A null index list records every sample as normal.
			if (anomalyIndices != null && anomalyIndices.contains(eachSample)) {
				// anomaly - track and increment concept drift count
				anomalyChronology.add(true);
				++currentCount;
			} else {
				anomalyChronology.add(false);
			}
		}
	}

	/**
	 * Implies window shrink can potentially cause a concept drift to be identified.
	 */
	protected void updateCDIdentificationWindow(int window) {
		cdIdentificationWindow = window;
		
		// Adjust the chronology w.r.t cdIdentificationWindow
		while (anomalyChronology.size() > window) {
			// remove the oldest values until size equals window
			if (anomalyChronology.removeFirst()) {
				--currentCount; // decrement count
			}
		}
	}

	protected void restartConceptDriftTracking() {
		currentCount = 0;
		anomalyChronology = new LinkedList < Boolean > ();
	}
	
	protected int getCDIdentificationWindow(){
		return cdIdentificationWindow;
	}
	
	protected double getConceptDriftTolerance(){
		return conceptDriftTolerance;
	}
}
