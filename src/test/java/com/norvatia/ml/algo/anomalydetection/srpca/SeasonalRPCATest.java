/*
 * Trains, queries, updates and deletes seasonal RPCA models in two stores: a Redis list per
 * season, and a zipped model.json per model in the object store. The hourly helper derives each
 * value from its hour alone, so lists built from different start points can be compared as strings
 * with the retained data. Each test checks what every call leaves stored: how many points a window
 * keeps, which points a query adds, and how updates append to seasons or re-split them. The Redis
 * test fixes its season key from the current day, a key that SeasonExpiryCalculator must accept.
 */
package com.norvatia.ml.algo.anomalydetection.srpca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.algo.anomalydetection.rpca.QueryResult;
import com.norvatia.ml.algo.anomalydetection.rpca.RPCAParameters;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.io.File;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.JedisCluster;

class SeasonalRPCATest {

    /** Hourly points of a daily pattern from hour 'from'; the point at 'spike' (if any) is raised. */
    private static List<String> hourly(int from, int count, int spike) {
        List<String> points = new ArrayList<>();
        for (int hour = from; hour < from + count; hour++) {
            // Random(hour) seeds the noise by the absolute hour, so hourly(24, 144, -1) equals the
            // last 144 entries of hourly(0, 168, -1).
            double value = 100 + 20 * Math.sin(2 * Math.PI * hour / 24) + 0.5 * new Random(hour).nextGaussian();
            // The spike index counts from 'from', so -1, or any index outside the range, leaves
            // every point plain.
            points.add(String.valueOf(hour - from == spike ? value + 80 : value));
        }
        return points;
    }

    private static List<String> concat(List<String> first, List<String> second) {
        List<String> all = new ArrayList<>(first);
        all.addAll(second);
        return all;
    }

    private static QueryResult query(ModelKey key, List<String> points, RPCAParameters parameters, Storage storage)
            throws MLException {
        return (QueryResult) new SeasonalRPCAQuery().query(new QueryParameters(key, new TimeSeriesData(points)), parameters, storage);
    }

    /** model.json as the object store holds it. */
    private static JSONObject stored(ModelKey key) throws MLException {
        // The local model.json is removed, then the zip is fetched and unpacked again, so the JSON
        // read back is what the store holds rather than a local leftover.
        String modelDir = MLFiles.getModelModelFolderPath(key.getModelId());
        FileUtils.deleteFile(modelDir + File.separator + "model.json");
        FileStorageHandler.getImplementation().fetchModel(key.getModelId(), key.getZUID());
        FileUtils.unzipFolder(MLFiles.getModelZipPath(key.getModelId()), modelDir);
        return FileUtils.convertFileToJson(modelDir + File.separator + "model.json");
    }

    private static List<String> season(JSONObject model, int seasonKey) {
        // Each season is a JSON array stored under its key written as text, for example "3".
        return Utils.getListData(model.getJSONArray(String.valueOf(seasonKey)));
    }

    @Test
    void redisSeasonTrainQueryUpdateDelete() throws MLException {
        SeasonalRPCATrainer trainer = new SeasonalRPCATrainer();
        // Today's season key is computed from the day-of-week value, which runs from 1 to 7, plus
        // one.
        int today = SeasonExpiryCalculator.computeSeasonKey(ZonedDateTime.now().getDayOfWeek().getValue() + 1);
        Set<Integer> yesterdayToThreeDaysAhead = IntStream.rangeClosed(-1, 3)
                .mapToObj(day -> SeasonExpiryCalculator.computeSeasonKey(today + day)).collect(Collectors.toSet());
        // Expiries exist for exactly five keys, from yesterday to three days ahead.
        assertEquals(yesterdayToThreeDaysAhead, SeasonExpiryCalculator.SEASON_EXPIRY.keySet());

        ModelKey key = new ModelKey(Algorithm.getAlgorithm("seasonalrpca"));
        // Each season has its own Redis key, built from IDENTIFIER, the season key and the model
        // id.
        String redisKey = SeasonalRPCATrainer.IDENTIFIER + today + key.getModelId();
        JedisCluster redis = Redis.getCluster();
        RPCAParameters parameters = new RPCAParameters().setSeasonKey(today).setWindow(144);

        trainer.train(new TrainerParameters(key, new TimeSeriesData(hourly(0, 168, -1))), parameters, Storage.REDIS);
        // With a window of 144, training keeps only the last 144 of the 168 points, hours 24 to
        // 167.
        assertEquals(hourly(24, 144, -1), redis.lrange(redisKey, 0, -1));
        long expectedTtl = SeasonExpiryCalculator.SEASON_EXPIRY.get(today) - Instant.now().getEpochSecond();
        // The key's time to live must match the season's expiry in SEASON_EXPIRY within 2 seconds.
        assertTrue(Math.abs(redis.ttl(redisKey) - expectedTtl) <= 2, "ttl " + redis.ttl(redisKey));

        // The spike is reported at its index among the query points, and the query points are retained.
        assertEquals(List.of(10), query(key, hourly(168, 24, 10), parameters, Storage.REDIS).getAnomalies());
        // The list grows to 168 entries: the 144 trained points, then the 24 query points with the
        // spike included.
        assertEquals(hourly(168, 24, 10), redis.lrange(redisKey, 144, -1));

        // Appended points are scored as training and not retained.
        parameters.setAppendList(hourly(192, 12, -1));
        // Index 5 counts within the 12 query points, not within the appended ones.
        assertEquals(List.of(5), query(key, hourly(204, 12, 5), parameters, Storage.REDIS).getAnomalies());
        // Only the 12 query points follow position 168, so the list is 180 long and the appended
        // hours 192 to 203 are absent.
        assertEquals(hourly(204, 12, 5), redis.lrange(redisKey, 168, -1));

        trainer.update(new TrainerParameters(key, new TimeSeriesData(hourly(216, 24, -1))), parameters, UpdateType.APPEND, Storage.REDIS);
        // An APPEND update adds its 24 points after position 180 with no trim to the window.
        assertEquals(hourly(216, 24, -1), redis.lrange(redisKey, 180, -1));

        trainer.delete(key, parameters, Storage.REDIS);
        assertFalse(redis.exists(redisKey));
        MLException gone = assertThrows(MLException.class, () -> query(key, hourly(240, 24, -1), parameters, Storage.REDIS));
        // The Redis query path reports a removed model with exactly this message.
        assertEquals("Model not available in redis", gone.getMessage());

        int twoDaysAgo = SeasonExpiryCalculator.computeSeasonKey(today - 2);
        MLException invalid = assertThrows(MLException.class, () -> trainer.train(new TrainerParameters(key,
                new TimeSeriesData(hourly(0, 24, -1))), new RPCAParameters().setSeasonKey(twoDaysAgo), Storage.REDIS));
        assertEquals(StatusCode.BAD_REQUEST, invalid.getStatusCode());
        // A rejected season key writes nothing under its Redis key.
        assertFalse(redis.exists(SeasonalRPCATrainer.IDENTIFIER + twoDaysAgo + key.getModelId()));
    }

    @Test
    void stratusSplitQueryUpdateDelete() throws MLException {
        SeasonalRPCATrainer trainer = new SeasonalRPCATrainer();
        ModelKey key = new ModelKey(Algorithm.getAlgorithm("seasonalrpca"), "user1");
        // That is 7 * 168 + 3 = 1179 hourly points.
        TrainerParameters week = new TrainerParameters(key, new TimeSeriesData(hourly(0, 7 * 168 + 3, -1)));

        MLException noSplit = assertThrows(MLException.class, () -> trainer.train(week, new RPCAParameters(), Storage.STRATUS));
        // Default parameters carry no seasonal split, and training refuses them with this message.
        assertEquals("SeasonalSplit should be greater than 0", noSplit.getMessage());

        // Seven equal seasons; the 3 points left over are dropped.
        trainer.train(week, new RPCAParameters().setSeasonalSplit(7), Storage.STRATUS);
        JSONObject model = stored(key);
        assertEquals(7, model.length());
        // Season k holds hours (k - 1) * 168 onwards, so season 3 covers hours 336 to 503.
        assertEquals(hourly(336, 168, -1), season(model, 3));

        // A second key object, built from the same model id, user and algorithm, addresses the
        // stored model.
        ModelKey sameModel = new ModelKey(key.getModelId(), "user1", Algorithm.getAlgorithm("seasonalrpca"));
        RPCAParameters season3 = new RPCAParameters().setSeasonKey(3).setWindow(168);
        assertEquals(List.of(10), query(sameModel, hourly(504, 24, 10), season3, Storage.STRATUS).getAnomalies());
        // With a window of 168, the 24 query points push out the oldest 24, leaving hours 360 to
        // 503 followed by the query.
        assertEquals(concat(hourly(360, 144, -1), hourly(504, 24, 10)), season(stored(key), 3));

        trainer.update(new TrainerParameters(sameModel, new TimeSeriesData(hourly(528, 24, -1))), season3, UpdateType.APPEND, Storage.STRATUS);
        model = stored(key);
        // The update appends 24 more points to season 3, giving 192 with no trim, and leaves
        // season 1 as it was trained.
        assertEquals(concat(hourly(360, 144, -1), concat(hourly(504, 24, 10), hourly(528, 24, -1))), season(model, 3));
        assertEquals(hourly(0, 168, -1), season(model, 1));

        // Season key 0 splits the update's data again, with the trained seasonalSplit.
        trainer.update(new TrainerParameters(sameModel, new TimeSeriesData(hourly(0, 70, -1))), new RPCAParameters(),
                UpdateType.APPEND, Storage.STRATUS);
        model = stored(key);
        assertEquals(7, model.length());
        // 70 points split 7 ways give 10 per season, and season 3 now holds only hours 20 to 29,
        // so its earlier contents are replaced.
        assertEquals(hourly(20, 10, -1), season(model, 3));

        MLException invalid = assertThrows(MLException.class,
                () -> query(sameModel, hourly(0, 24, -1), new RPCAParameters().setSeasonKey(8), Storage.STRATUS));
        // Season key 8 lies outside the 7 trained seasons.
        assertEquals("Invalid Season Key", invalid.getMessage());
        assertEquals(StatusCode.BAD_REQUEST, invalid.getStatusCode());

        trainer.delete(sameModel, season3, Storage.STRATUS);
        assertThrows(MLException.class, () -> query(sameModel, hourly(0, 24, -1), season3, Storage.STRATUS));
    }

    @Test
    void stratusQueryKeepsNeitherAppendedPointsNorUnretainedOnes() throws MLException {
        ModelKey key = new ModelKey(Algorithm.getAlgorithm("seasonalrpca"), "user1");
        // 336 points in 7 seasons give 48 each, so season 3 starts as hours 96 to 143.
        new SeasonalRPCATrainer().train(new TrainerParameters(key, new TimeSeriesData(hourly(0, 7 * 48, -1))),
                new RPCAParameters().setSeasonalSplit(7), Storage.STRATUS);
        ModelKey sameModel = new ModelKey(key.getModelId(), "user1", Algorithm.getAlgorithm("seasonalrpca"));
        RPCAParameters season3 = new RPCAParameters().setSeasonKey(3).setAppendList(hourly(144, 12, -1));
        query(sameModel, hourly(156, 12, 5), season3, Storage.STRATUS);
        // The appended hours 144 to 155 are scored but not kept, and the 12 query points follow
        // the 48 trained ones.
        List<String> kept = concat(hourly(96, 48, -1), hourly(156, 12, 5));
        assertEquals(kept, season(stored(key), 3));
        // setRetain(false) changes season3 itself, and with that setting this query leaves the
        // stored season unchanged.
        query(sameModel, hourly(168, 24, -1), season3.setRetain(false), Storage.STRATUS);
        assertEquals(kept, season(stored(key), 3));
    }
}
