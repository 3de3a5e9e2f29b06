/*
 * Runs the matrix sketching executor on thirty four-attribute vectors that keep a fixed ratio
 * between attributes, one of which breaks it in mem. The break must be flagged under two criteria
 * and explained by attribute name, and with deep explanation through the direct call. Both entry
 * points must refuse too few vectors as a bad request.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.MatrixSketchingCriterion;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MatrixSketchingExecutorTest {

	/**
	 * Index of the vector whose mem breaks the pattern.
	 */
	private static final int ODD = 17;
	private static final JSONArray ORDER = new JSONArray(List.of("cpu", "mem", "disk", "net"));

	/**
	 * Thirty vectors (x, 2x, 3x, x) with light noise; vector ODD has mem at x / 2.
	 */
	private static List<List<Double>> vectors() {
		// Fixed seed, so the vectors and the result are the same on every run.
		Random random = new Random(3);
		List<List<Double>> vectors = new ArrayList<>();
		for (int i = 0; i < 30; i++) {
			double x = 10 + 5 * random.nextDouble();
			// For ODD neither mem nor net draws noise, so the random stream after it shifts but
			// stays deterministic.
			double mem = i == ODD ? x / 2 : 2 * x + 0.1 * random.nextGaussian();
			vectors.add(List.of(x, mem, 3 * x, x + (i == ODD ? 0 : 0.1 * random.nextGaussian())));
		}
		return vectors;
	}

	private static List<String> rows(List<List<Double>> vectors) {
		List<String> rows = new ArrayList<>();
		vectors.forEach(v -> rows.add(v.get(0) + "," + v.get(1) + "," + v.get(2) + "," + v.get(3)));
		return rows;
	}

	private static QueryResult execute(List<String> rows, String criterion) throws MLException {
		MatrixSketchingParameters parameters = new MatrixSketchingParameters(new JSONObject().put("criterion", criterion)
				.put("criterionValue", "0.05").put("attributeOrder", ORDER.toString()));
		return (QueryResult) new MatrixSketchingExecutor().execute(new TimeSeriesData(rows), parameters, "matrixsketching");
	}

	@Test
	void executeNamesTheRowBreakingThePatternAndExplainsIt() throws MLException {
		List<List<Double>> vectors = vectors();
		for (String criterion : new String[] {"PERCENTAGE", "CUSTOM_AUTO_SET_THRESHOLD"}) {
			QueryResult result = execute(rows(vectors), criterion);
			assertTrue(result.getAnomalyIndices().contains(ODD), criterion + ": " + result.getAnomalyIndices());
			// Every row lands in exactly one of the two lists.
			assertEquals(30, result.getAnomalyIndices().size() + result.getNormalIndices().size());
			Map<String, Double> explained = result.getExplanation().get(ODD);
			// The explanation reports the row's own mem value.
			assertEquals(vectors.get(ODD).get(1), explained.get("mem"), criterion + ": " + explained);
		}
		assertEquals(List.of(ODD), execute(rows(vectors), "PERCENTAGE").getAnomalyIndices());

		// Called directly on the vectors; the true fourth argument yields the deep explanation
		// checked below.
		QueryResult deep = new MatrixSketchingExecutor().executeAlgorithm(vectors, MatrixSketchingCriterion.PERCENTAGE,
				0.05, true, false, ORDER);
		assertEquals(List.of(ODD), deep.getAnomalyIndices());
		// mem fell below the pattern (x / 2 instead of 2x), so it is explained as a Fall.
		assertTrue(deep.getDeepExplanation().get(ODD).get("mem").containsKey("Fall"), deep.toJSON().toString());
	}

	@Test
	void refusesFewerThanSevenVectors() {
		// Six vectors, below the seven the test name asks for.
		List<List<Double>> six = vectors().subList(0, 6);
		MLException viaExecute = assertThrows(MLException.class, () -> execute(rows(six), "PERCENTAGE"));
		assertEquals(StatusCode.BAD_REQUEST, viaExecute.getStatusCode());
		MLException viaBatch = assertThrows(MLException.class, () -> new MatrixSketchingExecutor()
				.executeAlgorithm(six, MatrixSketchingCriterion.PERCENTAGE, 0.05, false, false, null));
		assertEquals(StatusCode.BAD_REQUEST, viaBatch.getStatusCode());
	}
}
