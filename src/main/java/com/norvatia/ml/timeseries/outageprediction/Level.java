package com.norvatia.ml.timeseries.outageprediction;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * Tracks for one level which entities appear together in episodes, at which capacities and with
 * which meta values, and how often each combination occurred.
 */
public class Level implements Serializable
{
	private static final long serialVersionUID = 1L;
	private static final double CAPACITY_THRESHOLD = 0.75;	
	
	// If true, level occurred or is active and any change in outage status should be provided by Outage Predictor.
	private boolean status = false;
	
	// Whether level has capabilities for numeric prediction of entities or not.
	private boolean predictNumerically = false;
	
	// Whether the capacities when predicting outage pattern would match or not.
	//Currently, supports only Forward Match. Eg:70 matches 65,50,20.
	private boolean matchCapacities = false;
	
	// Total number of times all entities match has been tracked.
	private int totalEvents = 0;
	
	// Current capacity of the level.
	private double currentCapacity = 0;
	
	//Holds the name associated with the level
	private String name = null;
	
	/**
	 * Apart from pattern entities, all other persistent entities are stored in this variable.
	 * Key1 - String - Entity Name
	 * Key2- Double - Entity capacity detected
	 * Key3- long - Timestamp of detection
	 * Value3- HashSet - Meta attributes at that time for that Entity.
	 * */
	private HashMap<String, TreeMap<Double, HashMap<Long, HashSet<String>>>> patternEntities = null;
	
	/**
	 * Stores the occurrence pattern of all entities.
	 * Key - HashSet of String
	 * Value - Integer
	 * */
	private HashMap<HashSet<String>, Integer> patternCollection = null;
	
 	/**
	 * Current entity occurrence pattern with their capacity measured during the episode at current time.
	 * This will reset with the new timestamp. Hence this is just a transient state between different calls 
	 * Key - String - Entity Name.
	 * Value - Double - Capacity measured for that entity
	 * */
	private HashMap<String,Double> currentPattern = null;
	
	/**
	 * All meta details either directly or indirectly gathered
	 */
	private HashSet<String> currentMeta = null;
	
	/**
	 * Store the results of the predictions against most recent pull stats
	 */
	private JSONObject currentPredictions = null;
	
	protected Level(String name)
	{
		this.name = name;
	}
	
	protected Level markStatus(boolean status)
	{
		this.status = status;
		return this;
	}
	
	protected boolean isStatus()
	{
		return this.status;
	}
	
	protected void markNumericalPrediciton(boolean markAs)
	{
		this.predictNumerically = markAs;
	}
	
	protected boolean isNumericalPredictionEnabled()
	{
		return this.predictNumerically;
	}
	
	protected void enableMatchCapacities()
	{
		this.matchCapacities = true;
	}
	
	protected boolean isMatchCapacitiesEnabled()
	{
		return this.matchCapacities;
	}
	
	protected void setCurrentCapacity(double currentCapacity)
	{
		this.currentCapacity = currentCapacity;
	}
	
	protected void updateCurrentCapacity()
	{
		this.currentCapacity++;
	}
	
	protected double getCurrentCapacity()
	{
		return this.currentCapacity;
	}
	
	protected String getName()
	{
		return this.name;
	}
	
	/**
	 * Registers the capacity for the entity if it is new, then records it in the current pattern.
	 * A missing outer map raises NullPointerException, which creates the map and retries once.
	 */
	protected void updateCapacity(String patternEntity, double capacity)
	{
		try
		{
			if(this.patternEntities.containsKey(patternEntity))
			{
				TreeMap<Double, HashMap<Long, HashSet<String>>> capacitiesMap = this.patternEntities.get(patternEntity);
				if(!capacitiesMap.containsKey(capacity))
				{
					capacitiesMap.put(capacity, new HashMap<Long, HashSet<String>>());
				}
			}else
			{
				// Capacity keys stay sorted in ascending order, and getProof relies on this order.
				this.patternEntities.put(patternEntity, new TreeMap<Double, HashMap<Long, HashSet<String>>>(){
					private static final long serialVersionUID = 1L;

					{
						this.put(capacity, new HashMap<Long, HashSet<String>>());
					}
				});
			}
		}catch(NullPointerException nPException)
		{
			this.patternEntities = new HashMap<String, TreeMap<Double, HashMap<Long, HashSet<String>>>>();
			updateCapacity(patternEntity, capacity);
		}
		
		accumulateCurrentPattern(patternEntity, capacity);
	}
	
	/**
	 * Precondition: updateCapacity must already have registered this entity and capacity,
	 * otherwise the lookup yields null.
	 */
	protected void updateMeta(String patternEntity, double capacity, long timestamp, String meta)
	{
		HashMap<Long, HashSet<String>> metaMap = this.patternEntities.get(patternEntity).get(capacity);
		if(metaMap.containsKey(timestamp))
		{
			metaMap.get(timestamp).add(meta);
		}else
		{
			metaMap.put(timestamp, new HashSet<String>(Arrays.asList(meta)));
		}
	}
	
	protected void updateMeta(String patternEntity, double capacity, long timestamp, HashSet<String> meta)
	{
		if(meta == null)
		{
			return;
		}
		
		HashMap<Long, HashSet<String>> metaMap = this.patternEntities.get(patternEntity).get(capacity);
		
		if(metaMap.containsKey(timestamp))
		{
			metaMap.get(timestamp).addAll(meta);
		}else
		{
			// The given set is stored as it is, so later meta for the same timestamp is added into
			// the caller's set.
			metaMap.put(timestamp, meta);
		}
	}
	
	protected void accumulateMeta(String eachMeta)
	{
		try
		{
			this.currentMeta.add(eachMeta);
		}catch(NullPointerException nPException)
		{
			this.currentMeta = new HashSet<String>();
			accumulateMeta(eachMeta);
		}
	}
	
	protected HashSet<String> getCurrentMeta()
	{
		return this.currentMeta;
	}
	
	protected void accumulateCurrentPattern(String patternEntity, double capacity)
	{
		try
		{
			this.currentPattern.put(patternEntity, capacity);
		}catch(NullPointerException nPException)
		{
			this.currentPattern = new HashMap<String, Double>();
			accumulateCurrentPattern(patternEntity, capacity);
		}
	}
	
	protected boolean doesPatternHave(String patternEntity)
	{
		if(this.currentPattern != null)
		{
			if(this.currentPattern.containsKey(patternEntity))
			{
				return true;
			}
		}
		
		return false;
	}
	
	protected HashMap<String, Double> getCurrentPattern()
	{
		return this.currentPattern;
	}
	
	/**
	 * Counts the current entity combination once per call and increments totalEvents. A missing or
	 * empty pattern is not counted.
	 */
	protected void updatePatternCollection()
	{
		if(this.currentPattern == null || this.currentPattern.isEmpty())
		{
			return;
		}
		
		// Copied so the map key does not change when the current pattern is later changed or
		// cleared.
		HashSet<String> currentPatternSet = new HashSet<String>(this.currentPattern.keySet());
		try
		{
			if(this.patternCollection.containsKey(currentPatternSet))
			{
				this.patternCollection.put(currentPatternSet, this.patternCollection.get(currentPatternSet) + 1);
			}
			else
			{
				this.patternCollection.put(currentPatternSet, 1);
			}
			this.totalEvents = this.totalEvents + 1;
		}catch(NullPointerException nPE)
		{
			this.patternCollection = new HashMap<HashSet<String>, Integer>();
			updatePatternCollection();
		}
	}
	
	protected void updateCurrentPredictions(String meta, JSONObject attributePredictions)
	{
		try
		{
			this.currentPredictions.put(meta, attributePredictions);
		}catch(NullPointerException nPException)
		{
			this.currentPredictions = new JSONObject();
			updateCurrentPredictions(meta, attributePredictions);
		}
	}
	
	protected JSONObject getCurrentPredictions()
	{
		return this.currentPredictions;
	}
	
	/**
	 * Returns every known combination that contains all current entities, with its share of all
	 * counted events. E.g. a combination seen 3 times in 12 events gives 0.25.
	 */
	protected HashMap<HashSet<String>, Double> getRelatedPredictions()
	{
		if(this.currentPattern == null)
		{
			return new HashMap<HashSet<String>, Double>();
		}
		
		this.currentMeta = new HashSet<String>();
		HashMap<HashSet<String>, Double> relatedPredictions = new HashMap<HashSet<String>, Double>(); 
		HashSet<String> currentPatternSet = new HashSet<String>(this.currentPattern.keySet());
		
		for(HashSet<String> eachPattern : this.patternCollection.keySet())
		{
			if(eachPattern.containsAll(currentPatternSet))
			{
				relatedPredictions.put(eachPattern, this.patternCollection.get(eachPattern) * 1.0 / this.totalEvents);
				// Gathers the extra entities of every matching combination.
				this.currentMeta.addAll(eachPattern);
				this.currentMeta.removeAll(currentPatternSet);
			}
		}
		
		return relatedPredictions;
	}
	
	protected TreeSet<Long> getMatchedTimestamps(String patternEntity, double capacity)
	{
		if(this.patternEntities.containsKey(patternEntity) && this.patternEntities.get(patternEntity).containsKey(capacity))
		{
			return new TreeSet<Long>(this.patternEntities.get(patternEntity).get(capacity).keySet());
		}
		
		return new TreeSet<Long>();
	}
	
	/**
	 * For each current entity, the first capacity in ascending order whose 75% is at most the
	 * detected value supplies the meta. E.g. capacities 20, 50 and 70 with detected 60: 20 is
	 * chosen since 15 <= 60.
	 */
	protected JSONObject getProof(long timestamp)
	{
		JSONObject proof = new JSONObject();
		Set<String> currentPatternSet = this.currentPattern.keySet();
		Map<Double, HashMap<Long, HashSet<String>>> eachCapacitiesMap = null;
		double detectedCapacity = 0;
		
		for (String eachPatternEntity : currentPatternSet)
		{
			detectedCapacity = this.currentPattern.get(eachPatternEntity);
			
			if (this.patternEntities.containsKey(eachPatternEntity))
			{
				eachCapacitiesMap = this.patternEntities.get(eachPatternEntity);
				
				for (double eachCapacity : eachCapacitiesMap.keySet())
				{
					// The break keeps only the first, lowest qualifying capacity.
					if (detectedCapacity >= (eachCapacity * Level.CAPACITY_THRESHOLD))
					{
						proof.put(eachPatternEntity, eachCapacitiesMap.get(eachCapacity).get(timestamp));
						break;
					}
				}
			}
		}
		
		// Predicted extra entities have no detected capacity, so any capacity holding this
		// timestamp is used, and a higher capacity overwrites a lower one.
		for (String eachPatternEntity : currentMeta)
		{
			if(this.patternEntities.containsKey(eachPatternEntity))
			{
				eachCapacitiesMap = this.patternEntities.get(eachPatternEntity);
				
				for (double eachCapacity : eachCapacitiesMap.keySet())
				{
					if(eachCapacitiesMap.get(eachCapacity).containsKey(timestamp))
					{
						proof.put(eachPatternEntity, eachCapacitiesMap.get(eachCapacity).get(timestamp));
						
					}
				}
			}
		}
		
		return proof;
	}
	
	/**
	 * Clears only the entity pattern. Meta and predictions are kept.
	 */
	protected void cleanCurrentPattern()
	{
		this.currentPattern = null;
	}
	
	/**
	 * Clears only per-episode state. Learned patterns, entity capacities and totalEvents are kept.
	 */
	protected void forgetCurrentState()
	{
		this.status = false;
		this.currentCapacity = 0;
		this.currentPattern = null;
		this.currentPredictions = null;
		this.currentMeta = null;
	}
}
