/*
 * Trains Markov chain models on comma-separated sequences, queries them, and checks how each
 * pattern is graded. The train helper returns a model id. Queries score patterns against that
 * stored chain and learn frequent patterns into it, so later queries on the same id see changed
 * probabilities. Threshold settings in the parameter JSON decide where RARE starts, and
 * MarkovChains is also driven directly to check raw scores.
 */
package com.norvatia.ml.sequencemining.markovchain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.sequencemining.markovchain.PatternAnalysis.PatternStrain;
import com.norvatia.ml.wrapper.api.data.FormatFlexibleData;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MarkovChainTest {

	/**
	 * P(a|a) = 0.9, P(b|a) = 0.1, P(a|b) = 1; "a,b,a,b" scores 2 ln 0.1 = -4.6.
	 */
	private static String train(String parameters) throws MLException {
		// Nine "a,a", one "a,b" and one "b,a" give ten transitions from a (nine to a, one to b)
		// and one transition from b to a.
		List<String> sequences = new ArrayList<>(Collections.nCopies(9, "a,a"));
		sequences.add("a,b");
		sequences.add("b,a");
		return new MarkovChainTrainer().train(new FormatFlexibleData(sequences),
				new MarkovChainParameters(new JSONObject(parameters)));
	}

	private static Map<String, PatternAnalysis> query(String modelId, String... patterns) throws MLException {
		return new MarkovChainQuery().query(modelId, new FormatFlexibleData(List.of(patterns))).getAnalysisReport();
	}

	@Test
	void queryJudgesPatternsAndLearnsFrequentOnes() throws MLException {
		String modelId = train("{}");
		// "a,b,a,b" takes a→b twice and b→a once, so it scores ln(0.1 * 1 * 0.1) ≈ -4.61.
		QueryResult result = new MarkovChainQuery().query(modelId, new FormatFlexibleData(List.of("a,a", "a,b,a,b", "a,b,c", "c,a")));
		Map<String, PatternAnalysis> report = result.getAnalysisReport();
		assertEquals(PatternStrain.FREQUENT, report.get("a,a").getStrain());
		assertEquals(Math.log(0.9), report.get("a,a").getLogProbability(), 1e-9);
		assertEquals(PatternStrain.RARE, report.get("a,b,a,b").getStrain());
		// An unseen last word or an unseen first word both make the pattern UNSEEN.
		assertEquals(PatternStrain.UNSEEN, report.get("a,b,c").getStrain());
		assertEquals("c", report.get("a,b,c").getUnseenEntity());
		// The combination maps the seen prefix to the word that broke it.
		assertEquals(Map.of("[a; b]", "[c]"), report.get("a,b,c").getUnseenCombination());
		assertEquals("c", report.get("c,a").getUnseenEntity());
		assertEquals(Double.NEGATIVE_INFINITY, report.get("a,b,c").getLogProbability());
		// JSON holds no infinite number, so an UNSEEN pattern's log probability is written as text.
		JSONObject unseen = result.toJSON().getJSONObject(0).getJSONObject("a,b,c");
		assertEquals(PatternStrain.UNSEEN, unseen.getEnum(PatternStrain.class, "strain"));
		assertEquals("c", unseen.getString("unseenEntity"));
		assertEquals("-Infinity", unseen.getString("logProbability"));
		assertEquals(Math.log(0.9), result.toJSON().getJSONObject(0).getJSONObject("a,a").getDouble("logProbability"), 1e-9);

		// "a,a" was learned into the stored model: P(a|a) is now 10/11.
		assertEquals(Math.log(10.0 / 11), query(modelId, "a,a").get("a,a").getLogProbability(), 1e-9);

		// An unknown model id is reported as BAD_REQUEST.
		MLException missing = assertThrows(MLException.class, () -> query("no" + modelId, "a,a"));
		assertEquals(StatusCode.BAD_REQUEST, missing.getStatusCode());
	}

	@Test
	void thresholdTypesSetWhereRarePatternsStart() throws MLException {
		// -4.61 lies above the manual threshold of -5, so the pattern stays FREQUENT.
		assertEquals(PatternStrain.FREQUENT, query(train("{manualThreshold:-5}"), "a,b,a,b").get("a,b,a,b").getStrain());
		assertEquals(PatternStrain.RARE, query(train("{thresholdType:AUTO_HIGH}"), "a,b,a,b").get("a,b,a,b").getStrain());
		// AUTO_LOW lies noOfFields variances of the training scores below their mean.
		Map<String, PatternAnalysis> low = query(train("{thresholdType:AUTO_LOW,noOfFields:10}"), "a,b,a,b", "a,b,a,b,a,b");
		assertEquals(PatternStrain.FREQUENT, low.get("a,b,a,b").getStrain());
		assertEquals(PatternStrain.RARE, low.get("a,b,a,b,a,b").getStrain());
		assertEquals(PatternStrain.RARE,
				query(train("{thresholdType:AUTO_LOW,noOfFields:1}"), "a,b,a,b").get("a,b,a,b").getStrain());

		// Training checks its parameters first: AUTO_LOW given without noOfFields is refused.
		MLException noFields = assertThrows(MLException.class, () -> train("{thresholdType:AUTO_LOW}"));
		assertEquals(StatusCode.BAD_REQUEST, noFields.getStatusCode());
		assertTrue(noFields.getMessage().contains("AUTO_LOW"));

		// Parameters rebuilt from their own JSON, defaults included, keep every setting.
		for (String json : new String[] { "{}", "{thresholdType:AUTO_HIGH}", "{thresholdType:AUTO_LOW,noOfFields:3}" }) {
			JSONObject written = new MarkovChainParameters(new JSONObject(json)).toJSON();
			// Comparing the JSON text checks that a write followed by a read neither loses nor
			// adds a field.
			assertEquals(written.toString(), new MarkovChainParameters(written).toJSON().toString());
		}
	}

	@Test
	void sequenceScoresMarkUnseenTransitions() throws MLException {
		MarkovChains chains = new MarkovChains();
		chains.create(new ArrayList<>(List.of("a,a,b")));
		// From "a,a,b", a goes once to a and once to b, so P(b|a) = 0.5.
		Map<String, Double> scores = chains.lnSequenceProbability(new ArrayList<>(List.of("a,b", "a,c", "c,a")));
		assertEquals(Math.log(0.5), scores.get("a,b"), 1e-9);
		// A transition or word never seen scores the fixed value -9999 here rather than negative
		// infinity.
		assertEquals(-9999, scores.get("a,c"));
		assertEquals(-9999, scores.get("c,a"));
	}
}
