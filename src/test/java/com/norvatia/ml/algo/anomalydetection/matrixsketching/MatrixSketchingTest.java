/*
 * Checks matrix sketching models end to end in Redis and Stratus: training, querying, appending,
 * retraining, deleting, per-granularity models, JSON queries whose attributes drift, and the
 * running statistics kept by the sketch. Each test instance draws a random tag. Redis models are
 * read back directly from the hash named mx plus that tag, under a field of the model id or the
 * model id plus a granularity, and decoded with Kryo. Synthetic rows follow a daily curve in which
 * every attribute is a fixed multiple of the first, so a quadrupled mem column is the anomaly to
 * find. Refusals are checked as BAD_REQUEST.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.Granularity;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.MatrixSketchingType;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.util.KryoWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.StatUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class MatrixSketchingTest {

    /**
     * JUnit makes a new instance per test method, so each test gets its own tag and its own Redis
     * hash.
     */
    private final long tag = new Random().nextInt(1_000_000_000);
    private final MatrixSketchingTrainer trainer = new MatrixSketchingTrainer();

    /** Rows of attributes (x, 2x, 3x, ...) on a daily curve x; the mem column (1) of row brk, or of all rows at -2, is four times higher. */
    private static TimeSeriesData rows(int n, int attributes, boolean noisy, int brk) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Daily curve repeating every 24 rows: x runs from 80 to 120.
            double x = 100 + 20 * Math.sin(2 * Math.PI * i / 24);
            StringBuilder row = new StringBuilder();
            for (int k = 0; k < attributes; k++) {
                // Attribute k is (k + 1) × x; mem is quadrupled on row brk, or on every row when
                // brk is -2; noise adds (7i + k) % 5, from 0 to 4. E.g. i = 0, k = 1 gives 2 × 100
                // + 1 = 201, or 801 when broken.
                double v = (k + 1) * x * (k == 1 && (i == brk || brk == -2) ? 4 : 1) + (noisy ? (i * 7 + k) % 5 : 0);
                row.append(k == 0 ? "" : ",").append(v);
            }
            rows.add(row.toString());
        }
        return new TimeSeriesData(rows);
    }

    private MatrixSketchingParameters parameters(JSONObject json) throws MLException {
        // Adds the tag and turns prescaling off; tests that build parameters directly keep the
        // default prescaling.
        MatrixSketchingParameters parameters = new MatrixSketchingParameters(json.put("tag", tag));
        parameters.setPreScale(false);
        return parameters;
    }

    private QueryResult query(ModelKey key, TimeSeriesData data, MatrixSketchingParameters parameters, Storage storage) throws MLException {
        return (QueryResult) new MatrixSketchingQuery().query(new QueryParameters(key, data), parameters, storage);
    }

    private RealMatrix storedSketch(String field) {
        return stored(field).getSketchUpdateMatrix();
    }

    private SketchMatrix stored(String field) {
        return KryoWrapper.bytesToObject(Redis.getCluster().hget(("mx" + tag).getBytes(), field.getBytes()), SketchMatrix.class);
    }

    private static void assertRefused(Executable executable) {
        assertEquals(StatusCode.BAD_REQUEST, assertThrows(MLException.class, executable).getStatusCode());
    }

    @Test
    void redisStaticTrainQueryUpdateDelete() throws MLException {
        ModelKey key = new ModelKey(Algorithm.getAlgorithm("matrixsketching"), "user1");
        MatrixSketchingParameters parameters = parameters(new JSONObject().put("attributeOrder", "[\"cpu\",\"mem\",\"io\",\"net\"]"));
        // train returns the model id of the key.
        assertEquals(key.getModelId(), trainer.train(new TrainerParameters(key, rows(200, 4, true, -1)), parameters, Storage.REDIS).getString("modelId"));
        RealMatrix trained = storedSketch(key.getModelId());

        QueryResult result = query(key, rows(10, 4, false, 5), parameters, Storage.REDIS);
        assertEquals(List.of(5), result.getAnomalyIndices());
        assertEquals(9, result.getNormalIndices().size());
        // mem of row 5 is 2 × 4 × x = 8x with x = 100 + 20 sin(5π/12) ≈ 119.32, about 954.6.
        assertEquals(8 * (100 + 20 * Math.sin(2 * Math.PI * 5 / 24)), result.getExplanation().get(5).get("mem"), 1e-9);
        // The query folds its normal rows into the stored sketch, so the stored matrix changes.
        assertNotEquals(trained, storedSketch(key.getModelId()), "normal rows folded into the sketch");

        trainer.update(new TrainerParameters(key, rows(24, 4, true, -1)), parameters, UpdateType.APPEND, Storage.REDIS);
        assertEquals(List.of(5), query(key, rows(10, 4, false, 5), parameters, Storage.REDIS).getAnomalyIndices());
        // Three-attribute rows do not fit the four-attribute model, for update and query alike.
        assertRefused(() -> trainer.update(new TrainerParameters(key, rows(24, 3, true, -1)), parameters, UpdateType.APPEND, Storage.REDIS));
        assertRefused(() -> query(key, rows(10, 3, false, -1), parameters, Storage.REDIS));

        // Retrained on rows where mem is four times higher, the old pattern is now the odd one.
        trainer.update(new TrainerParameters(key, rows(200, 4, true, -2)), parameters(new JSONObject().put("retrain", "true")), UpdateType.APPEND, Storage.REDIS);
        // Now the quadrupled pattern is normal: no anomalies among ten rows.
        assertEquals(List.of(), query(key, rows(10, 4, false, -2), parameters, Storage.REDIS).getAnomalyIndices());
        // And every row of the old pattern is flagged.
        assertEquals(10, query(key, rows(10, 4, false, -1), parameters, Storage.REDIS).getAnomalyIndices().size());

        assertTrue(trainer.delete(key, parameters, Storage.REDIS).has("message"));
        // After delete the model is gone.
        assertRefused(() -> query(key, rows(10, 4, false, 5), parameters, Storage.REDIS));
    }

    @Test
    void redisBatchedTrainingAndGranularities() throws MLException {
        ModelKey key = new ModelKey(Algorithm.getAlgorithm("matrixsketching"), "user1");
        MatrixSketchingParameters parameters = parameters(new JSONObject());
        // Trained on 2048 rows; the model must still flag the break at row 3.
        trainer.train(new TrainerParameters(key, rows(2048, 4, true, -1)), parameters, Storage.REDIS);
        assertEquals(List.of(3), query(key, rows(10, 4, false, 3), parameters, Storage.REDIS).getAnomalyIndices());

        JSONObject granular = new JSONObject().put("granularities", "[\"HOURLY\",\"DAILY\"]").put("currentGranularity", "HOURLY").put("timeZoneId", "UTC");
        // Copied so the training timestamp does not end up in granular.
        trainer.train(new TrainerParameters(key, rows(200, 4, true, -1)), parameters(new JSONObject(granular.toString()).put("timestamp", "1767225600000")), Storage.REDIS);
        // put changes granular itself, and parameters() adds the tag to it, so from here on
        // granular carries this query timestamp and the tag too.
        MatrixSketchingParameters hourly = parameters(granular.put("timestamp", "1767232800000"));
        assertEquals(List.of(5), query(key, rows(10, 4, false, 5), hourly, Storage.REDIS).getAnomalyIndices());
        // Updates reach the granularity's own field; a retrained one keeps its time zone and handler.
        RealMatrix hourlySketch = storedSketch(key.getModelId() + "HOURLY");
        trainer.update(new TrainerParameters(key, rows(24, 4, true, -1)), hourly, UpdateType.APPEND, Storage.REDIS);
        assertNotEquals(hourlySketch, storedSketch(key.getModelId() + "HOURLY"));
        trainer.update(new TrainerParameters(key, rows(200, 4, true, -1)), parameters(new JSONObject(granular.toString()).put("retrain", "true")), UpdateType.APPEND, Storage.REDIS);
        assertEquals(List.of(5), query(key, rows(10, 4, false, 5), hourly, Storage.REDIS).getAnomalyIndices());
        // Three fields in this model's hash after the plain and the granular training.
        assertEquals(3, Redis.getCluster().hlen("mx" + tag));
        trainer.delete(key, hourly, Storage.REDIS);
        trainer.delete(key, parameters, Storage.REDIS);
        // Deleting with the hourly parameters and then with the plain ones leaves the hash empty.
        assertEquals(0, Redis.getCluster().hlen("mx" + tag));

        // A single granularity is refused.
        assertRefused(() -> trainer.train(new TrainerParameters(key, rows(200, 4, true, -1)), parameters(new JSONObject().put("granularities", "[\"HOURLY\"]").put("currentGranularity", "HOURLY")), Storage.REDIS));
        // customSplit together with granularities is refused.
        assertRefused(() -> trainer.train(new TrainerParameters(key, rows(200, 4, true, -1)), parameters(granular.put("customSplit", "true")), Storage.REDIS));
    }

    @Test
    void stratusTrainQueryUpdateDelete() throws MLException {
        ModelKey key = new ModelKey(Algorithm.getAlgorithm("matrixsketching"), "user1");
        MatrixSketchingParameters parameters = parameters(new JSONObject());
        trainer.train(new TrainerParameters(key, rows(200, 4, true, -1)), parameters, Storage.STRATUS);
        // Parameters restored from the key alone carry the tag saved at training.
        assertEquals(tag, ((MatrixSketchingParameters) AlgorithmParameters.newInstance(key)).getTag());
        assertEquals(List.of(5), query(key, rows(10, 4, false, 5), parameters, Storage.STRATUS).getAnomalyIndices());
        trainer.update(new TrainerParameters(key, rows(24, 4, true, -1)), parameters, UpdateType.APPEND, Storage.STRATUS);
        // After the append the model still flags a break at another row, 2.
        assertEquals(List.of(2), query(key, rows(10, 4, false, 2), parameters, Storage.STRATUS).getAnomalyIndices());
        trainer.delete(key, parameters, Storage.STRATUS);
        assertRefused(() -> query(key, rows(10, 4, false, 5), parameters, Storage.STRATUS));
    }

    @Test
    void jsonQueriesWithDriftInFeatureSpace() throws MLException {
        ModelKey four = new ModelKey(Algorithm.getAlgorithm("matrixsketching"), "user1");
        // Built without parameters(), so these parameters keep default prescaling.
        JSONObject deep = new JSONObject().put("tag", tag).put("deepExplain", "true");
        MatrixSketchingParameters plain = new MatrixSketchingParameters(new JSONObject(deep.toString()));
        MatrixSketchingParameters drift = new MatrixSketchingParameters(new JSONObject(deep.toString()).put("driftInFeatureSpace", "true"));
        trainer.train(new TrainerParameters(four, rows(200, 4, true, -1)), new MatrixSketchingParameters(new JSONObject(deep.toString()).put("attributeOrder", "[\"a\",\"b\",\"c\",\"d\"]")), Storage.REDIS);
        JSONObject abcd = new JSONObject().put("a", 110).put("b", 220).put("c", 330).put("d", 440);
        // b at 880 is four times its pattern value of 220; deep explanation calls it a Rise.
        QueryResult odd = query(four, new TimeSeriesData(new JSONObject(abcd.toString()).put("b", 880)), plain, Storage.REDIS);
        assertTrue(odd.getDeepExplanation().get(0).get("b").containsKey("Rise"));
        // Without the drift flag, an attribute the model lacks is refused.
        assertRefused(() -> query(four, new TimeSeriesData(new JSONObject(abcd.toString()).put("e", 1)), plain, Storage.REDIS));
        // With the drift flag, a row whose attributes are unchanged is refused as well.
        assertRefused(() -> query(four, new TimeSeriesData(new JSONObject(abcd.toString())), drift, Storage.REDIS));

        abcd.remove("d");
        // The drift query drops d from the stored model; the following plain query then fits the
        // three attributes, and a row with d no longer does.
        assertEquals(List.of(0), query(four, new TimeSeriesData(new JSONObject(abcd.toString())), drift, Storage.REDIS).getNormalIndices());
        assertEquals(List.of(0), query(four, new TimeSeriesData(new JSONObject(abcd.toString())), plain, Storage.REDIS).getNormalIndices());
        assertRefused(() -> query(four, new TimeSeriesData(new JSONObject(abcd.toString()).put("d", 440)), plain, Storage.REDIS));

        // Of x and y, y is dropped while z and w come: y waits as a pending deletion, z and w as pending additions.
        ModelKey two = new ModelKey(Algorithm.getAlgorithm("matrixsketching"), "user1");
        // A second model of user1 under a new key, with attributes x and y.
        trainer.train(new TrainerParameters(two, rows(200, 2, true, -1)), new MatrixSketchingParameters(new JSONObject(deep.toString()).put("attributeOrder", "[\"x\",\"y\"]")), Storage.REDIS);
        JSONObject xzw = new JSONObject().put("x", 110).put("z", 5).put("w", 6);
        for (MatrixSketchingParameters each : List.of(drift, plain)) {
            QueryResult result = query(two, new TimeSeriesData(new JSONObject(xzw.toString())), each, Storage.REDIS);
            // For both parameter sets the row is flagged, and only x, the attribute shared with
            // the model, is explained.
            assertEquals(List.of(0), result.getAnomalyIndices());
            assertEquals(Set.of("x"), result.getDeepExplanation().get(0).keySet());
        }
        // Removes this test's hash from Redis.
        Redis.getCluster().del("mx" + tag);
    }

    @Test
    void driftSwappingAMiddleAttributeKeepsRowsAligned() throws MLException {
        // Once with defaults and once with deepExplain and customSplit; both keep default
        // prescaling, so there are ranges to cut.
        for (JSONObject settings : List.of(new JSONObject(), new JSONObject().put("deepExplain", "true").put("customSplit", "true"))) {
            ModelKey key = new ModelKey(Algorithm.getAlgorithm("matrixsketching"), "user1");
            trainer.train(new TrainerParameters(key, rows(200, 4, true, -1)), new MatrixSketchingParameters(new JSONObject(settings.toString()).put("tag", tag).put("attributeOrder", "[\"a\",\"b\",\"c\",\"d\"]")), Storage.REDIS);
            SketchMatrix trained = stored(key.getModelId());
            // b goes while e comes: one deletion and one addition at once.
            query(key, new TimeSeriesData(new JSONObject().put("a", 110).put("c", 330).put("d", 440).put("e", 1)), new MatrixSketchingParameters(new JSONObject(settings.toString()).put("tag", tag).put("driftInFeatureSpace", "true")), Storage.REDIS);
            SketchMatrix dropped = stored(key.getModelId());
            // Only b is removed; e is not yet part of the order.
            assertEquals(List.of("a", "c", "d"), dropped.getAttributeOrder().toList());
            double[] mins = trained.getMinRanges();
            // Min ranges lose b's entry and keep those of a, c and d in order.
            assertArrayEquals(new double[] {mins[0], mins[2], mins[3]}, dropped.getMinRanges());
            // When a lookup exists it shifts too: what sat at index 2, attribute c, now sits at 1.
            if (trained.getLookUp() != null)
                assertEquals(trained.getLookUp().get(1).get(2), dropped.getLookUp().get(1).get(1));
        }
        // Without prescaling there are no ranges to cut.
        ModelKey unscaled = new ModelKey(Algorithm.getAlgorithm("matrixsketching"), "user1");
        trainer.train(new TrainerParameters(unscaled, rows(200, 4, true, -1)), parameters(new JSONObject().put("attributeOrder", "[\"a\",\"b\",\"c\",\"d\"]")), Storage.REDIS);
        query(unscaled, new TimeSeriesData(new JSONObject().put("a", 110).put("c", 330).put("d", 440)), parameters(new JSONObject().put("driftInFeatureSpace", "true")), Storage.REDIS);
        // Drift still drops b from the order when no ranges were kept.
        assertEquals(List.of("a", "c", "d"), stored(unscaled.getModelId()).getAttributeOrder().toList());
        Redis.getCluster().del("mx" + tag);
    }

    @Test
    void updatesCarryRunningStatisticsAndRanges() throws MLException {
        MatrixSketching sketching = new MatrixSketching();
        // Trains directly on the transposed data of 200 four-attribute rows, keeping the anomaly
        // scores of training.
        sketching.train(new Array2DRowRealMatrix(StreamingAnomalyDetector.getTransposedDataMatrix(rows(200, 4, true, -1).getList())), MatrixSketchingType.SKETCH_UPDATE, false, false, 288, 0.75, Granularity.STATIC, new JSONArray(), true);
        List<Double> scores = new ArrayList<>(sketching.getAnomalyScores());
        // Cloned so later changes to the sketch's array cannot alter the saved copy.
        double[] ranges = sketching.getSketch().getScalingRanges().clone();
        // Rows inside the trained range leave the ranges (max - min) as they were.
        sketching.addToSketch(new Array2DRowRealMatrix(StreamingAnomalyDetector.getTransposedDataMatrix(rows(24, 4, true, -1).getList())));
        assertArrayEquals(ranges, sketching.getSketch().getScalingRanges());
        scores.addAll(sketching.getAnomalyScores());
        double[] all = scores.stream().mapToDouble(x -> x).toArray();
        // 200 trained plus 24 added.
        assertEquals(224, sketching.getSketch().getCurrentSize());
        // Running mean and sample variance over all 224 scores must match a full recomputation by
        // StatUtils.
        assertEquals(StatUtils.mean(all), sketching.getSketch().getCurrentMean(), 1e-12);
        assertEquals(StatUtils.variance(all), sketching.getSketch().getCurrentVariance(), 1e-12);
    }

    @Test
    void deepExplanationLeavesTheCustomSplitHistoryAlone() throws MLException {
        ModelKey key = new ModelKey(Algorithm.getAlgorithm("matrixsketching"), "user1");
        MatrixSketchingParameters parameters = parameters(new JSONObject().put("deepExplain", "true").put("customSplit", "true"));
        trainer.train(new TrainerParameters(key, rows(200, 4, true, -1)), parameters, Storage.REDIS);
        for (int i = 0; i < 2; i++) {
            // One row with mem quadrupled; with no attributeOrder the attributes are named by
            // index, so mem is 1.
            QueryResult result = query(key, rows(1, 4, false, 0), parameters, Storage.REDIS);
            // The second query must give the same Rise as the first.
            assertTrue(result.getDeepExplanation().get(0).get("1").containsKey("Rise"), result.toJSON().toString());
        }
        // Every history in the stored lookup still holds 24 entries after both queries.
        stored(key.getModelId()).getLookUp().values().forEach(day -> day.values().forEach(history -> assertEquals(24, history.size())));
        Redis.getCluster().del("mx" + tag);
    }
}
