/*
 * Counts each word passed to updateWord and keeps a running total, so words can be ranked by count
 * or turned into relative frequencies. Counts sit in a LinkedHashMap whose insertion order is
 * rebuilt in descending count order. The isSorted flag is cleared by every update, so sort does
 * work only when counts changed since the last sort.
 */
package com.norvatia.ml.sequencemining.markovchain;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class WordHistogram implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private boolean isSorted = true;
	/**
	 * Sum of all counts, so each frequency is count / totalOccurence: counts a=3, b=1 give a 0.75.
	 */
	private int totalOccurence;
	private HashMap<String, Integer> wordHistogram = new LinkedHashMap<String, Integer>();
	protected WordHistogram () {}
	
	protected void updateWord(String word) {
		isSorted = false;
		if( wordHistogram.containsKey(word)) {
			int count = wordHistogram.get(word);
			wordHistogram.put(word, ++count);
		}else {
			wordHistogram.put(word, 1);
		}
		
		totalOccurence++;
	}
	
	// Returns top 10 most occuring words ( or top whatever is available).
	protected String[] nextPossibleWords() {
		// Sorting first makes limit(10) take the highest counts; equal counts keep their earlier
		// order because Collections.sort is stable.
		sort();
		return wordHistogram.keySet().stream().limit(10).toArray(String[]::new);
	}
	
	protected HashMap<String, Double> allNextPossibleWords() {
		sort();
		HashMap<String, Double> nextPossibleWords = new HashMap<>();
		
		for(String eachWord : wordHistogram.keySet()) {
			// The 1.0 forces floating-point division. The returned HashMap does not keep the
			// sorted order.
			nextPossibleWords.put(eachWord, wordHistogram.get(eachWord) * 1.0 / totalOccurence);
		}
		
		return nextPossibleWords;
	}
	
	private void sort() {
		if(!isSorted) {
			LinkedList<Map.Entry<String, Integer>> entrySet = new LinkedList<>(wordHistogram.entrySet());
	    	Collections.sort(entrySet, (o1, o2) -> o2.getValue().compareTo(o1.getValue()));
	    	
			// Clearing and reinserting in sorted order makes the LinkedHashMap iterate by
			// descending count.
			wordHistogram.clear();
			
			for(Map.Entry<String, Integer> value : entrySet) {
				wordHistogram.put(value.getKey(), value.getValue());
			}
			isSorted = true;
		}
	}
	
	protected double getProbability(String word) {
		if ( wordHistogram.containsKey(word)) {
			return wordHistogram.get(word) * 1.0/ totalOccurence; 
		}
		// Words never counted give -9999, which no real frequency between 0 and 1 can equal; with
		// no counts, this path avoids dividing by zero.
		return -9999;
	}
}
