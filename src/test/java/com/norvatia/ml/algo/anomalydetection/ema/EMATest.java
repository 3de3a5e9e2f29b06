/*
 * Checks the EMA anomaly detector through its trainer, query and executor. A model trained on four
 * weeks of hourly rows and updated with one more day must flag only an injected spike on the day
 * after, once with file-based model ids and once with Stratus storage. The Stratus test also
 * covers refusals for an unknown model, a model of another algorithm and a deleted model. Two more
 * tests call the moving-average class and the executor directly, to pin carry-over between calls
 * and the on-the-fly averages.
 */
package com.norvatia.ml.algo.anomalydetection.ema;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.data.FormatFlexibleData;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class EMATest {

    /**
     * The timestamp pattern matches what LocalDateTime.toString gives for whole hours, e.g.
     * 2026-01-01T06:00.
     */
    private final EMAParameters parameters = new EMAParameters(new JSONObject().put("noOfPoints", 5)
            .put("aggregationInterval", 60).put("timestampPattern", "yyyy-MM-dd'T'HH:mm").put("zoneId", "UTC").put("noOfStds", 3));

    /**
     * Needed because the field initializer above can throw MLException, and Java requires the
     * constructor to declare it.
     */
    EMATest() throws MLException {
    }

    /** Hourly rows of a daily pattern from 2026-01-01 plus startHour; the row at spike is five times higher. */
    private static FormatFlexibleData rows(int startHour, int hours, int spike) {
        List<String> rows = new ArrayList<>();
        for (int hour = startHour; hour < startHour + hours; hour++) {
            LocalDateTime time = LocalDateTime.of(2026, 1, 1, 0, 0).plusHours(hour);
            // Daily sine plus hour % 3; e.g. hour 6 gives 100 + 20 + 0 = 120, and 600 as the spike
            // row.
            double value = 100 + 20 * Math.sin(2 * Math.PI * time.getHour() / 24) + hour % 3;
            // spike counts from startHour, so -1 never matches and yields rows without a spike.
            rows.add(time + "," + (hour - startHour == spike ? value * 5 : value));
        }
        return new FormatFlexibleData(rows);
    }

    private static void assertOnlySpikeFlagged(List<Map<Integer, Map<String, String>>> anomalies, int spike) {
        // One result map per queried row; only the spike's map may be non-empty.
        assertEquals(24, anomalies.size());
        for (int row = 0; row < anomalies.size(); row++) {
            assertEquals(row == spike, !anomalies.get(row).isEmpty(), "row " + row);
        }
    }

    @Test
    void modelFileTrainUpdateQueryFlagsTheSpike() throws MLException {
        EMATrainer trainer = new EMATrainer();
        // 28 days of training, day 29 appended, day 30 queried with the spike at its hour 14.
        String modelId = trainer.train(rows(0, 24 * 28, -1), parameters);
        trainer.update(modelId, rows(24 * 28, 24, -1), parameters);
        QueryResult result = (QueryResult) new EMAQuery().query(modelId, rows(24 * 29, 24, 14), parameters);
        assertOnlySpikeFlagged(result.getAnomalies(), 14);
        assertEquals("INTERVAL", result.getAnomalies().get(14).values().iterator().next().get("PERIODTYPE"));
    }

    @Test
    void stratusTrainUpdateQueryAndRefusals() throws MLException {
        ModelKey key = new ModelKey(Algorithm.getAlgorithm("ema"), "user-ema");
        EMATrainer trainer = new EMATrainer();
        JSONObject trained = trainer.train(new TrainerParameters(key, rows(0, 24 * 28, -1)), parameters, Storage.STRATUS);
        assertEquals(key.getModelId(), trained.getString("modelId"));
        trainer.update(new TrainerParameters(key, rows(24 * 28, 24, -1)), parameters, UpdateType.APPEND, Storage.STRATUS);
        QueryResult result = (QueryResult) new EMAQuery().query(new QueryParameters(key, rows(24 * 29, 24, 14)), parameters, Storage.STRATUS);
        assertOnlySpikeFlagged(result.getAnomalies(), 14);

        // Built like key but expected to name no trained model, so the query is refused as a bad
        // request.
        ModelKey unknown = new ModelKey(Algorithm.getAlgorithm("ema"), "user-ema");
        MLException missing = assertThrows(MLException.class,
                () -> new EMAQuery().query(new QueryParameters(unknown, rows(0, 24, -1)), parameters, Storage.STRATUS));
        assertEquals(StatusCode.BAD_REQUEST, missing.getStatusCode());

        // The same model id under another algorithm is refused too.
        ModelKey otherAlgorithm = new ModelKey(key.getModelId(), "user-ema", Algorithm.getAlgorithm("markovchains"));
        MLException mismatch = assertThrows(MLException.class,
                () -> new EMAQuery().query(new QueryParameters(otherAlgorithm, rows(0, 24, -1)), parameters, Storage.STRATUS));
        assertEquals(StatusCode.BAD_REQUEST, mismatch.getStatusCode());
        assertTrue(trainer.delete(key, parameters, Storage.STRATUS).has("message"));
        // After delete the model is gone, and querying it throws.
        assertThrows(MLException.class,
                () -> new EMAQuery().query(new QueryParameters(key, rows(0, 24, -1)), parameters, Storage.STRATUS));
    }

    @Test
    void bucketCarriedOverIsScoredWhenTheNextCallStartsANewPeriod() throws Exception {
        ExponentialMovingAverage ema = new ExponentialMovingAverage(3, 1, EMAParameters.Period.DAILY);
        // The 500 at the end is not scored in this call; it is held over and comes back as the
        // first anomaly of the next call.
        ema.updateEMA(new double[] {10, 10, 10, 500}, new int[] {1, 2, 3, 4});
        Map<Integer, Map<String, String>> anomalies = ema.updateEMA(new double[] {10, 10}, new int[] {5, 6});
        assertEquals("500.0", anomalies.get(0).get("ACTUAL"));
    }

    @Test
    void executorGivesMovingAveragesOnTheFly() throws MLException {
        TimeSeriesData series = new TimeSeriesData(10, 12, 11, 13, 30, 12, 11);
        // The expected values follow a seed of the mean of 10, 12, 11 = 11, then 0.5 × value + 0.5
        // × previous: 0.5 × 13 + 0.5 × 11 = 12, then 21, 16.5, 13.75, giving 7 - 3 + 1 = 5 values.
        QueryResult result = (QueryResult) new EMAExecutor().execute(series, new EMAParameters().setNoOfPoints(3), null);
        assertArrayEquals(new double[] {11.0, 12.0, 21.0, 16.5, 13.75}, result.getOnTheFlyResult(), 1e-9);
    }
}
