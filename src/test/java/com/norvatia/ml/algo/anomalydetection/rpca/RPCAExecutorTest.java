/*
 * Runs the RPCA executor and the outlier detector on two weeks of hourly data and checks which
 * indices come back as anomalies. A flat seasonal series and a trending one each get a single
 * spike of +80 at index 200. Results are read through QueryResult's index list, its upper and
 * lower anomaly maps and its differenced flag.
 */
package com.norvatia.ml.algo.anomalydetection.rpca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;

class RPCAExecutorTest {

	private static final int SPIKE = 200;

	/**
	 * Two weeks of hourly points with a daily pattern and light noise.
	 */
	private static double[] hourlySeries(double slope) {
		// The fixed seed gives every call the same noise, so a clean series and a spiked one
		// differ only at the spike.
		Random random = new Random(7);
		double[] series = new double[14 * 24];
		for (int hour = 0; hour < series.length; hour++) {
			// At index 200 the sine term is 20 * sin(2π * 200 / 24) ≈ 17.3, so that point is about
			// 117 before the +80 is added.
			series[hour] = 100 + slope * hour + 20 * Math.sin(2 * Math.PI * hour / 24) + 0.5 * random.nextGaussian();
		}
		return series;
	}

	private static QueryResult execute(double[] series) throws MLException {
		return (QueryResult) new RPCAExecutor().execute(new TimeSeriesData(series), new RPCAParameters(), "rpca");
	}

	private static void assertSpikeReported(QueryResult result, double[] series, double usual) {
		assertTrue(result.getUpperAnomalies().containsKey(SPIKE), "upper: " + result.getUpperAnomalies().keySet());
		Map<String, Double> spike = result.getUpperAnomalies().get(SPIKE);
		// Each upper anomaly maps "Actual" to the observed value and "Expected" to a value that
		// must come within 5 of the point before the spike.
		assertEquals(series[SPIKE], spike.get("Actual"));
		assertEquals(usual, spike.get("Expected"), 5);
	}

	@Test
	void findsSpikeInSeasonalSeriesAndNothingWithoutIt() throws MLException {
		double[] series = hourlySeries(0);
		QueryResult clean = execute(series);
		assertTrue(clean.getAnomalies().isEmpty(), "clean series: " + clean.getAnomalies());
		assertTrue(clean.getUpperAnomalies().isEmpty() && clean.getLowerAnomalies().isEmpty());

		double usual = series[SPIKE];
		series[SPIKE] += 80;
		QueryResult spiked = execute(series);
		// With slope 0 the series is scored as it stands, without differencing.
		assertFalse(spiked.isDifferenced());
		assertEquals(List.of(SPIKE), spiked.getAnomalies());
		assertSpikeReported(spiked, series, usual);
	}

	@Test
	void detectorTakesADoubleListQueryAndAnyList() throws MLException {
		double[] series = hourlySeries(0);
		series[SPIKE] += 80;
		QueryResult query = (QueryResult) new OutlierDetector().detectOutlier(new QueryParameters(null, new TimeSeriesData(series)),
				new RPCAParameters());
		assertEquals(List.of(SPIKE), query.getAnomalies());
		List<Double> values = Arrays.stream(series).boxed().toList();
		// The list overload takes the values plus positional settings exactly as given here, and
		// it finds the same single index.
		assertEquals(List.of(SPIKE), new OutlierDetector().detectOutlier(values, true, false, 0, values.size(), 5, 7, 0, 0, 0, 0)
				.getAnomalies());
	}

	@Test
	void differencesTrendingSeriesAndStillFindsSpike() throws MLException {
		// A slope of 0.8 adds about 268 over the 336 hours, so the executor differences this
		// series first.
		double[] series = hourlySeries(0.8);
		double usual = series[SPIKE];
		series[SPIKE] += 80;
		QueryResult result = execute(series);
		// Differences keep the spike; the drop back after it is lifted as a subsequent point.
		assertTrue(result.isDifferenced());
		assertSpikeReported(result, series, usual);
	}
}
