package com.norvatia.ml.timeseries.utils;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.List;

/**
 * Checks shared by the time-series algorithms.
 */
public final class TimeSeriesUtils {

	/**
	 * The Dickey-Fuller regression on fewer points has no degree of freedom left.
	 */
	private static final int MINIMUM_POINTS = 6;

	/**
	 * Refuses a series the outlier detection cannot take: none, fewer than six points, or a
	 * missing, NaN or infinite value.
	 */
	public static void preCheckTimeSeries(List<Double> series) throws MLException {
		if (series == null || series.size() < MINIMUM_POINTS) {
			throw new MLException(StatusCode.BAD_REQUEST,
					"Atleast " + MINIMUM_POINTS + " points are required in the time series !", null);
		}
		for (Double eachValue : series) {
			if (eachValue == null || !Double.isFinite(eachValue)) {
				throw new MLException(StatusCode.BAD_REQUEST,
						"Time series holds a missing, NaN or infinite value !", null);
			}
		}
	}
}
