/*
 * Pairs per-series statistics, keyed by series ID, with the sketch built from their means and
 * standard deviations. The trainer creates this pair, and both the trainer and the query store it
 * serialized in one Redis hash field.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching.derivedquantities;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.SketchMatrix;
import com.norvatia.ml.statistics.BasicStatistics;

import java.util.HashMap;

public class MsOnDqModel {

	/**
	 * Row count of each sketch input column: row 0 holds a series' mean and row 1 its standard
	 * deviation.
	 */
	protected static final int			DERIVED_QUANTITIES_DIMENSION	= 2;

	private HashMap<String, BasicStatistics>	derivedQuantities	= null;
	private SketchMatrix						sketch				= null;

	public MsOnDqModel() {

	}

	public MsOnDqModel(HashMap<String, BasicStatistics> derivedQuantities, SketchMatrix sketch) {
		this.derivedQuantities = derivedQuantities;
		this.sketch = sketch;
	}

	public HashMap<String, BasicStatistics> getDerivedQuantities() {

		return derivedQuantities;
	}

	public void setDerivedQuantities(HashMap<String, BasicStatistics> derivedQuantities) {

		this.derivedQuantities = derivedQuantities;
	}

	public SketchMatrix getSketch() {

		return sketch;
	}

	public void setSketch(SketchMatrix sketch) {

		this.sketch = sketch;
	}

}
