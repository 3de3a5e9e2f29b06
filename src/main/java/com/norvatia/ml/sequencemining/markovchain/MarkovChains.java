/*
 * Builds and queries a first-order Markov chain over comma-separated event sequences, where each
 * word maps to a WordHistogram of the words seen right after it. Training through create fills the
 * histograms and fixes a log-probability threshold: either the manual one, or one derived from
 * statistics of the training sequences' log-probabilities. analyse then scores query sequences
 * against that threshold and keeps the FREQUENT ones, which updateModel folds back into the chains
 * and, for AUTO thresholds, into the statistics. All state lives in the wrapped MarkovChainsModel,
 * which the trainer and query classes persist after these calls.
 */
package com.norvatia.ml.sequencemining.markovchain;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.wrapper.api.data.FormatFlexibleData;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

public class MarkovChains {

	/**
	 * Holds the chains, threshold and statistics; it is shared by reference, so every training or
	 * update call changes the model passed in or created here.
	 */
	private MarkovChainsModel markovChainsModel = null;
	/**
	 * Set by analyse to the patterns it scored FREQUENT; null until analyse runs.
	 */
	private ArrayList<String> frequentPatterns = null;

	public MarkovChains() {
		// Starts from an empty map so addTrainSequences can put histograms into it.
		markovChainsModel = new MarkovChainsModel().initializeMarkovChains();
	}

	public MarkovChains(MarkovChainsModel markovChainsModel) {

		// The given model is used as is; MarkovChainQuery saves this same object after analysing
		// and updating through it.
		this.markovChainsModel = markovChainsModel;
	}

	public MarkovChains(HashMap<String, WordHistogram> markovChains) {
		this.markovChainsModel = new MarkovChainsModel().setMarkovChains(markovChains);
	}

	public MarkovChainsModel getMarkovChainsModel() {
		return this.markovChainsModel;
	}

	public HashMap<String, WordHistogram> getMarkovChains() {

		return markovChainsModel.markovChains;
	}

	protected ArrayList<String> getFrequentPatterns() {
		return this.frequentPatterns;
	}

	public HashMap<String, WordHistogram> create(ArrayList<String> trainSequences) throws MLException {

		// Only fills the chains; threshold type, threshold and statistics stay at the model's
		// defaults.
		addTrainSequences(trainSequences);
		return markovChainsModel.markovChains;
	}

	public void create(FormatFlexibleData trainData, MarkovChainParameters trainerParams) throws MLException {

		ArrayList<String> trainingSequences = new ArrayList<>(trainData.getList());
		// Chains are filled before the threshold work, so the training sequences are scored
		// against histograms that already hold all their transitions.
		addTrainSequences(trainingSequences);

		markovChainsModel.thresholdType = trainerParams.getThresholdType();
		if (markovChainsModel.thresholdType == MarkovChainParameters.ThresholdType.MANUAL) {
			markovChainsModel.threshold = trainerParams.getManualThreshold();
		} else {
			// Scores every training sequence with the new chains; a one-word sequence has no
			// transitions and contributes log-probability 0.
			markovChainsModel.probabilityStatistics = new BasicStatistics(getSequenceProbabilities(trainingSequences));
			if (markovChainsModel.thresholdType == MarkovChainParameters.ThresholdType.AUTO_LOW) {
				markovChainsModel.noOfFields = trainerParams.getNoOfFields();
				// Checked after the statistics are built, so a rejected call still leaves the new
				// transitions in the chains.
				if (markovChainsModel.noOfFields == 0) {
					throw new MLException(StatusCode.BAD_REQUEST,
							"No of Fields cannot be zero when " + "threshold type is AUTO_LOW !", null);
				}
			}
			computeThreshold();
		}
	}

	public HashMap<String, WordHistogram> update(ArrayList<String> trainSequences) {

		// Adds transitions only; unlike updateModel, the threshold and statistics are left as they
		// are.
		trainSequences.stream().forEach(eachSequence -> updateModel(eachSequence, new LinkedHashSet<String>()));
		return markovChainsModel.markovChains;
	}

	public void updateModel(ArrayList<String> updateSequences) {

		updateSequences.stream().forEach(eachSequence -> updateModel(eachSequence, new LinkedHashSet<>()));
		// Chains were updated just above, so these sequences score against histograms that already
		// hold their own transitions; probabilityStatistics must exist, which create sets up for
		// the AUTO types.
		if (markovChainsModel.thresholdType != MarkovChainParameters.ThresholdType.MANUAL) {
			double currentProbabilities[] = getSequenceProbabilities(updateSequences);

			BasicStatistics probabilityStatistics = markovChainsModel.probabilityStatistics;
			for (double eachProbability : currentProbabilities) {
				probabilityStatistics.updateStatistics(eachProbability);
			}
			computeThreshold();
		}
	}

	/**
	 * Log-probability of each whole sequence, keyed by the sequence. Example: "a,b,c" with
	 * P(b|a)=0.5 and P(c|b)=0.5 gives ln 0.5 + ln 0.5 ≈ -1.386; a step whose word has no histogram,
	 * or whose next word was never seen after it, gives -9999.
	 */
	public HashMap<String, Double> lnSequenceProbability(ArrayList<String> inputList) {
		HashMap<String, Double> sequenceProbability = new HashMap<>();
		inputList.stream().forEach(sequence -> {
			String[] eventWords;
			double probability;
			eventWords = sequence.split(",");
			// With n words there are n-1 transitions; a one-word sequence gives -1, skips the loop
			// and scores 0.
			int wordsCountLimit = eventWords.length - 2;
			probability = 0;

			for (int eachWord = 0; eachWord <= wordsCountLimit; eachWord++) {
				WordHistogram wordHistogram = markovChainsModel.markovChains.get(eventWords[eachWord]);
				if (null == wordHistogram || wordHistogram.getProbability(eventWords[eachWord + 1]) == -9999) {

					probability = -9999;
					break;
				}
				probability += (Math.log(wordHistogram.getProbability(eventWords[eachWord + 1])));
			}
			sequenceProbability.put(sequence, probability);
		});
		return sequenceProbability;
	}

	protected QueryResult analyse(ArrayList<String> queries) {

		// Read once, so the whole batch is judged against one threshold; frequentPatterns is also
		// reset on each call.
		double threshold = markovChainsModel.getThreshold();
		double probability = 0.0;
		double eventProbability = 0.0;
		String[] eventWords = null;
		WordHistogram wordHistogram = null;
		PatternAnalysis patternAnalysis = null;
		HashMap<String, String> unseenCombination = null;
		HashMap<String, PatternAnalysis> analysisReport = new HashMap<>();

		frequentPatterns = new ArrayList<>();

		for (String eachPattern : queries) {
			probability = 0.0;
			eventWords = eachPattern.split(",");
			int eachWordIndex = 0;

			while (eachWordIndex < eventWords.length - 1) {
				wordHistogram = markovChainsModel.markovChains.get(eventWords[eachWordIndex]);

				if (null == wordHistogram) {
					unseenCombination = new HashMap<String, String>();
					// Key is the prefix up to and including the current word, value is the rest,
					// both through Arrays.toString with commas turned into semicolons: for
					// "a,b,x,c" with no histogram for b, key "[a; b]" and value "[x; c]".
					unseenCombination.put(
							Arrays.toString(Arrays.copyOfRange(eventWords, 0, eachWordIndex + 1)).replace(",", ";"),
							Arrays.toString(Arrays.copyOfRange(eventWords, eachWordIndex + 1, eventWords.length))
							.replace(",", ";"));

					patternAnalysis = new PatternAnalysis(Double.NEGATIVE_INFINITY,
							PatternAnalysis.PatternStrain.UNSEEN).setUnseenCombination(unseenCombination)
					.setUnseenEntity(eventWords[eachWordIndex]);
					// -9999 tells the check after the loop that this pattern is already decided;
					// the PatternAnalysis itself carries negative infinity.
					probability = -9999.0;

					break;
				}

				eventProbability = wordHistogram.getProbability(eventWords[eachWordIndex + 1]);
				if (eventProbability != -9999.0) {
					probability += Math.log(eventProbability);
				} else {
					// Same split as above, but the unseen entity is the next word, the one this
					// histogram has no probability for after the current word.
					unseenCombination = new HashMap<String, String>();
					unseenCombination.put(
							Arrays.toString(Arrays.copyOfRange(eventWords, 0, eachWordIndex + 1)).replace(",", ";"),
							Arrays.toString(Arrays.copyOfRange(eventWords, eachWordIndex + 1, eventWords.length))
							.replace(",", ";"));

					patternAnalysis = new PatternAnalysis(Double.NEGATIVE_INFINITY,
							PatternAnalysis.PatternStrain.UNSEEN).setUnseenCombination(unseenCombination)
					.setUnseenEntity(eventWords[eachWordIndex + 1]);
					probability = -9999.0;

					break;
				}
				eachWordIndex++;
			}

			if (probability != -9999.0) {
				// Strictly greater: a log-probability equal to the threshold counts as RARE.
				patternAnalysis = new PatternAnalysis(probability,
						probability > threshold ? PatternAnalysis.PatternStrain.FREQUENT : PatternAnalysis.PatternStrain.RARE);
			}
			analysisReport.put(eachPattern, patternAnalysis);
			// Only FREQUENT patterns are kept, for MarkovChainQuery to pass back into updateModel.
			if (patternAnalysis.getStrain().equals(PatternAnalysis.PatternStrain.FREQUENT)) {
				frequentPatterns.add(eachPattern);
			}
		}
		return new QueryResult(analysisReport);
	}

	protected HashMap<String, ArrayList<String>> getNextProbableSequence(ArrayList<String> inputList) {
		HashMap<String, ArrayList<String>> nextPossibleSequence = new HashMap<>();

		inputList.stream().forEach(sequence -> {
			WordHistogram wordHistogram = markovChainsModel.markovChains.get(sequence);
			if (wordHistogram == null) {
				nextPossibleSequence.put(sequence, new ArrayList<>());
			} else {
				// A word with no histogram gets an empty list; otherwise the list holds the words
				// nextPossibleWords returns, in its order.
				nextPossibleSequence.put(sequence, new ArrayList<>(Arrays.asList(wordHistogram.nextPossibleWords())));
			}
		});
		return nextPossibleSequence;
	}

	public HashMap<String, Double> getNextProbableSequence(String inputWord) {

		// Returns the histogram's own next-word map; an unknown word gets a new empty map.
		if (markovChainsModel.markovChains.containsKey(inputWord)) {
			return markovChainsModel.markovChains.get(inputWord).allNextPossibleWords();
		} else {
			return new HashMap<String, Double>();
		}
	}

	// follows the most probable next word, up to 10 steps, for each input word
	public HashMap<String, ArrayList<String>> getMostProbableChain(ArrayList<String> inputList) {

		HashMap<String, ArrayList<String>> nextPossibleSequence = new HashMap<>();

		inputList.stream().forEach(sequence -> {
			String[] nextPossibleWords;
			ArrayList<String> list;

			WordHistogram wordHistogram = markovChainsModel.markovChains.get(sequence);
			if (wordHistogram != null) {

				nextPossibleWords = wordHistogram.nextPossibleWords();

				// chain the first next word, stopping at 10 words or when it has no histogram
				list = new ArrayList<>();

				// A cycle such as a→b and b→a repeats in the list, as b, a, b, a…, until the
				// 10-word cap.
				for (int i = 0; i < 10; i++) {

					list.add(nextPossibleWords[0]);

					wordHistogram = markovChainsModel.markovChains.get(nextPossibleWords[0]);
					if (wordHistogram == null) {
						break;
					}
					nextPossibleWords = wordHistogram.nextPossibleWords();
				}

				nextPossibleSequence.put(sequence, list);
			} else {
				nextPossibleSequence.put(sequence, new ArrayList<>());
			}
		});

		return nextPossibleSequence;
	}

	public HashMap<String, ArrayList<CorrelatedGroups>> getGroups(ArrayList<String> inputList) {

		HashMap<String, ArrayList<CorrelatedGroups>> correlatedGroups = new HashMap<>();

		inputList.stream().forEach(sequence -> {
			String[] events = sequence.split(",");
			String currEvent;
			// Minimum transition probability an event needs to join an existing group.
			double threshold = 0.01d;
			ArrayList<CorrelatedGroups> eventGroups = new ArrayList<>();
			CorrelatedGroups group = new CorrelatedGroups(events[0]);
			eventGroups.add(group);

			for (int eachEvent = 1; eachEvent < events.length; eachEvent++) {
				currEvent = events[eachEvent];

				Double highestCorelatedIndex = 0.0d;
				Double corelatedIndex = 0.0d;
				// Each event joins the group whose latest alert gives it the highest probability
				// above 0.01, or else opens a new group. Example: "a,b,c" with P(b|a)=0.6 and
				// P(c|b)=0.005 gives groups [a,b] and [c].
				for (CorrelatedGroups groupElement : eventGroups) {
					WordHistogram latestHistogram = markovChainsModel.markovChains.get(groupElement.getLatestAlert());
					if (latestHistogram == null) {
						continue;
					}
					corelatedIndex = latestHistogram.getProbability(currEvent);
					if (corelatedIndex != null && highestCorelatedIndex < corelatedIndex && corelatedIndex > threshold) {
						highestCorelatedIndex = corelatedIndex;
						group = groupElement;
					}
				}

				// Positive only if some group passed the test in this pass, so group then points
				// at that best match and not at the group from the previous event.
				if (highestCorelatedIndex > 0.0) {
					group.addAlert(currEvent);
				} else {
					group = new CorrelatedGroups(currEvent);
					eventGroups.add(group);
				}

			}
			correlatedGroups.put(sequence, eventGroups);
		});

		return correlatedGroups;
	}

	public double getCorelationIndex(String inputWord1, String inputWord2) {

		if (markovChainsModel.markovChains.containsKey(inputWord1)) {
			return markovChainsModel.markovChains.get(inputWord1).getProbability(inputWord2);
		} else {
			// Matches the -9999 that the rest of this class treats as an unseen step.
			return -9999d;
		}
	}

	private void addTrainSequences(ArrayList<String> trainSequences) {
		trainSequences.stream().forEach(eachSequence -> {
			String currWord, nextWord;
			String[] eventWords;
			WordHistogram wordHist;

			// Trimmed before splitting, unlike in updateModel, so surrounding spaces stay off the
			// first and last words.
			eventWords = (eachSequence.trim()).split(",");
			int wordsCountLimit = eventWords.length - 2;

			for (int eachWord = 0; eachWord <= wordsCountLimit; eachWord++) {
				currWord = eventWords[eachWord];
				nextWord = eventWords[eachWord + 1];

				if (markovChainsModel.markovChains.containsKey(currWord)) {
					wordHist = markovChainsModel.markovChains.get(currWord);
					wordHist.updateWord(nextWord);
				} else {
					wordHist = new WordHistogram();
					wordHist.updateWord(nextWord);
					markovChainsModel.markovChains.put(eventWords[eachWord], wordHist);
				}
			}
		});
	}

	/**
	 * Same scoring as analyse without building reports; these values feed probabilityStatistics,
	 * including a -9999 for any unseen step.
	 */
	private double[] getSequenceProbabilities(ArrayList<String> patterns) {

		int patternsCount = patterns.size();
		double probability = 0.0;
		double eventProbability = 0.0;
		double probabilities[] = new double[patternsCount];
		String[] eventWords = null;
		WordHistogram wordHistogram = null;

		for (int eachPattern = 0; eachPattern < patternsCount; eachPattern++) {
			probability = 0.0;

			eventWords = patterns.get(eachPattern).split(",");

			for (int eachWord = 0; eachWord < eventWords.length - 1; eachWord++) {

				wordHistogram = markovChainsModel.markovChains.get(eventWords[eachWord]);
				if (null == wordHistogram) {
					probability = -9999.0;
					break;
				}

				eventProbability = wordHistogram.getProbability(eventWords[eachWord + 1]);
				if (eventProbability == -9999.0) {
					probability = -9999.0;
					break;
				}

				probability += Math.log(eventProbability);
			}
			probabilities[eachPattern] = probability;
		}
		return probabilities;
	}

	private void computeThreshold() {
		// AUTO_LOW gives mean minus variance times noOfFields: mean -2, variance 0.4 and 3 fields
		// give -3.2. AUTO_HIGH gives mean minus variance minus 0.5.
		if (markovChainsModel.thresholdType.equals(MarkovChainParameters.ThresholdType.AUTO_LOW)) {
			markovChainsModel.threshold = markovChainsModel.probabilityStatistics.getMean()
					- markovChainsModel.probabilityStatistics.getVariance() * markovChainsModel.noOfFields;
		} else if (markovChainsModel.thresholdType.equals(MarkovChainParameters.ThresholdType.AUTO_HIGH)) {
			markovChainsModel.threshold = markovChainsModel.probabilityStatistics.getMean()
					- markovChainsModel.probabilityStatistics.getVariance() - 0.5;
		}

		// Caps the threshold at -3.5, so the -3.2 above becomes -3.5, while a lower result such as
		// -6.5 stays.
		if (markovChainsModel.threshold > -3.5) {
			markovChainsModel.threshold = -3.5;
		}
	}

	/**
	 * Records each transition of one sequence, creating a histogram for a word seen for the first
	 * time; addedWords collects each current word.
	 */
	private void updateModel(String trainSequence, HashSet<String> addedWords) {
		String currentWord = null;
		String nextWord = null;
		String[] eventWords;
		WordHistogram wordHist;
		eventWords = trainSequence.split(",");
		int wordsCount = eventWords.length - 2;
		for (int eachWord = 0; eachWord <= wordsCount; eachWord++) {
			currentWord = eventWords[eachWord];
			nextWord = eventWords[eachWord + 1];

			addedWords.add(currentWord);
			if (markovChainsModel.markovChains.containsKey(currentWord)) {
				markovChainsModel.markovChains.get(currentWord).updateWord(nextWord);
			} else {
				wordHist = new WordHistogram();
				wordHist.updateWord(nextWord);
				markovChainsModel.markovChains.put(eventWords[eachWord], wordHist);
			}
		}
	}
}
