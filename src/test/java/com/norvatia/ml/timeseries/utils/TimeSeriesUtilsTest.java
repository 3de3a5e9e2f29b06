package com.norvatia.ml.timeseries.utils;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class TimeSeriesUtilsTest {

	@Test
	void refusesWhatDetectionCannotTake() {
		List<ArrayList<Double>> refused = Arrays.asList(null, new ArrayList<>(),
				new ArrayList<>(Arrays.asList(1.0, 2.0, 3.0, 4.0, 5.0)),
				new ArrayList<>(Arrays.asList(1.0, 2.0, Double.NaN, 4.0, 5.0, 6.0)),
				new ArrayList<>(Arrays.asList(1.0, 2.0, 3.0, Double.NEGATIVE_INFINITY, 5.0, 6.0)),
				new ArrayList<>(Arrays.asList(1.0, null, 3.0, 4.0, 5.0, 6.0)));
		for (ArrayList<Double> series : refused) {
			MLException exception = assertThrows(MLException.class, () -> TimeSeriesUtils.preCheckTimeSeries(series));
			assertEquals(StatusCode.BAD_REQUEST, exception.getStatusCode());
		}
		assertDoesNotThrow(() -> TimeSeriesUtils.preCheckTimeSeries(
				new ArrayList<>(Arrays.asList(1.0, 2.0, 3.0, 4.0, 5.0, 6.0))));
	}
}
