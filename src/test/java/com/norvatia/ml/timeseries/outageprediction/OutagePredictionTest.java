/*
 * Trains outage prediction models from a level layout, feeds them timed episodes through APPEND
 * updates, and reads the "explanation" of each query. An episode names levels such as web and db,
 * each with a count C and members M that carry an ID and monitor values. The first test runs once
 * for each Storage constant. The checks cover which stored episodes are given as proofs, keyed by
 * timestamp, which level combinations are predicted and with what share, the Redis cache kept for
 * STRATUS, and rejection of malformed input.
 */
package com.norvatia.ml.timeseries.outageprediction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.data.EpisodeData;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.redis.Redis;

import java.io.File;
import java.util.Random;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class OutagePredictionTest {

	/**
	 * Layout only: a web level with cpu and mem, a db level with cpu, and all values 0.
	 */
	private static final String STRUCTURE = "{web:{monitor_details:{A:{cpu:0,mem:0}}},db:{monitor_details:{A:{cpu:0}}}}";

	/**
	 * JUnit creates a new instance for each test, so each test gets its own random tag in its
	 * parameters.
	 */
	private final long tag = new Random().nextInt(Integer.MAX_VALUE);
	private final OutagePredictionTrainer trainer = new OutagePredictionTrainer();

	private static String episode(String id, int webCpu, int dbCpu) {
		String web = "web:{C:1,M:[{ID:w" + id + ",monitor_details:{A:{cpu:" + webCpu + ",mem:" + (webCpu - 20) + "}}}]}";
		// A negative dbCpu leaves the db level out. mem is always webCpu - 20, so 90 gives 70.
		return "{" + web + (dbCpu < 0 ? "" : ",db:{C:1,M:[{ID:d" + id + ",monitor_details:{A:{cpu:" + dbCpu + "}}}]}") + "}";
	}

	private OutagePredictionParameters parameters(long timestamp) throws MLException {
		// The timestamp is the key under which proofs appear, for example "1000".
		return new OutagePredictionParameters(new JSONObject().put("tag", tag).put("timestamp", timestamp));
	}

	private void update(ModelKey key, String episode, long timestamp, Storage storage) throws MLException {
		trainer.update(new TrainerParameters(key, new EpisodeData(episode)), parameters(timestamp), UpdateType.APPEND, storage);
	}

	private JSONObject query(ModelKey key, String episode, Storage storage) throws MLException {
		return new OutagePredictionQuery().query(new QueryParameters(key, new EpisodeData(episode)), parameters(0), storage)
				.toJSON().getJSONObject(0).getJSONObject("explanation");
	}

	@ParameterizedTest
	@EnumSource(Storage.class)
	void predictsTrainedPatternThroughUpdatesUntilDeleted(Storage storage) throws Exception {
		ModelKey key = new ModelKey(Algorithm.getAlgorithm("outageprediction"), "user1");
		String cacheKey = "op" + key.getModelId();
		trainer.train(new TrainerParameters(key, new EpisodeData(STRUCTURE)), parameters(0), storage);
		// Training lays out the levels only; values are learned from the updates.
		assertTrue(query(key, episode("9", 88, 81), storage).getJSONObject("currentPredictions").isEmpty());
		update(key, episode("1", 90, 80), 1000, storage);

		JSONObject same = query(key, episode("9", 88, 81), storage);
		// Values close to episode 1 point back to it: its web member w1 is the proof under
		// timestamp 1000.
		assertEquals("[\"w1\"]", same.getJSONObject("proofs").getJSONObject("1000").get("web").toString());
		// Both levels of that episode are predicted together with a share of 1, and db's current
		// prediction lists the queried member d9.
		assertEquals(1, same.getJSONObject("currentPredictions").getJSONObject("predictions").getDouble("[web, db]"));
		assertTrue(same.getJSONObject("currentPredictions").getJSONObject("db").has("d9"));
		// Values far below the learned ones yield no prediction.
		assertTrue(query(key, episode("9", 5, 2), storage).getJSONObject("currentPredictions").isEmpty());
		if (storage == Storage.STRATUS) {
			long ttl = Redis.getCluster().ttl(cacheKey);
			// For STRATUS, a Redis cache is set under "op" plus the model id, with a time to live
			// of at most 10800 seconds.
			assertTrue(ttl > 0 && ttl <= 10800, "cache ttl " + ttl);
		}

		update(key, episode("2", 92, -1), 2000, storage);
		if (storage == Storage.STRATUS) {
			// An update drops that cache.
			assertFalse(Redis.getCluster().exists(cacheKey));
			// The next query must find the updated model in the stored zip alone.
			assertTrue(new File(MLFiles.getOutagePredictionModelPath(key.getModelId())).delete());
		}
		JSONObject webOnly = query(key, episode("8", 91, -1), storage);
		// The web-only query matches the episode stored at timestamp 2000, and that episode's
		// member w2 is its proof.
		assertEquals("[\"w2\"]", webOnly.getJSONObject("proofs").getJSONObject("2000").get("web").toString());
		assertEquals(0.5, webOnly.getJSONObject("currentPredictions").getJSONObject("predictions").getDouble("[web]"));

		trainer.delete(key, parameters(0), storage);
		MLException deleted = assertThrows(MLException.class, () -> query(key, episode("9", 88, 81), storage));
		// After deletion, each store reports the model as missing with BAD_REQUEST.
		assertEquals(StatusCode.BAD_REQUEST, deleted.getStatusCode());
	}

	@Test
	void scoresValuesByDistanceAndProvesEveryPredictedEntity() throws Exception {
		ModelKey key = new ModelKey(Algorithm.getAlgorithm("outageprediction"), "user1");
		// Levels web and cache, each with only a cpu monitor.
		trainer.train(new TrainerParameters(key, new EpisodeData("{web:{monitor_details:{A:{cpu:0}}},cache:{monitor_details:{A:{cpu:0}}}}")),
				parameters(0), Storage.REDIS);
		String web = "web:{C:1,M:[{ID:w1,monitor_details:{A:{cpu:90}}}]}";
		update(key, "{" + web + ",cache:{C:1,M:[{ID:c1,monitor_details:{A:{cpu:80}}}]}}", 1000, Storage.REDIS);
		// w1 has cpu 90 in both episodes, and only the first episode also has cache.
		update(key, "{" + web + "}", 2000, Storage.REDIS);
		JSONObject webOnly = query(key, "{" + web + "}", Storage.REDIS);
		// A value at the mean of its history is as likely to lie above as below it.
		assertEquals(0.5, webOnly.getJSONObject("currentPredictions").getJSONObject("web").getJSONObject("w1")
				.getJSONObject("monitor_details").getDouble("cpu"), 1e-5);
		// Both stored combinations hold web; cache, predicted from the larger one, has its proof.
		assertEquals("[\"c1\"]", webOnly.getJSONObject("proofs").getJSONObject("1000").get("cache").toString());
		trainer.delete(key, parameters(0), Storage.REDIS);
	}

	@Test
	void refusesMalformedEpisodes() throws Exception {
		Storage storage = Storage.REDIS;
		ModelKey key = new ModelKey(Algorithm.getAlgorithm("outageprediction"), "user1");
		// An empty string and text that is not JSON are both refused at training.
		for (String bad : new String[] { "", "not json" }) {
			MLException refused = assertThrows(MLException.class,
					() -> trainer.train(new TrainerParameters(key, new EpisodeData(bad)), parameters(0), storage));
			assertEquals(StatusCode.BAD_REQUEST, refused.getStatusCode());
		}
		trainer.train(new TrainerParameters(key, new EpisodeData(STRUCTURE)), parameters(0), storage);
		MLException noCapacity = assertThrows(MLException.class,
				() -> update(key, "{web:{M:[{ID:w1,monitor_details:{A:{cpu:90}}}]}}", 1000, storage));
		assertEquals(StatusCode.BAD_REQUEST, noCapacity.getStatusCode());
		trainer.delete(key, parameters(0), storage);
	}
}
