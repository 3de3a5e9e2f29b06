package com.norvatia.ml.timeseries.outageprediction;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.Utils;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.tree.DefaultMutableTreeNode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and queries a tree. The root is a Level named OUTAGE_MODEL, inner nodes hold Level
 * objects, and nodes whose children are all leaves hold Attribute children. The phase field
 * selects what frameEpisode does with an episode, so it must be set before any framing.
 */
public class OutagePredictor implements Serializable
{	
	private static final long serialVersionUID = 1L;
	private enum Phase { TRAIN, UPDATE, PREDICT }

	// Variables to store timestamp, phase of algorithm and data structure
	private long timestamp = 0;
	
	private Phase phase = null;
	
	private DefaultMutableTreeNode outageModel = null;

	private TreeSet<Long> proofTimestamps = null;			// Will have the set of timestamps during which the complete pattern from the model was seen
	
	private JSONObject prediction = null;					// Outage observations for query
	
	private JSONObject proof = null;						// Proof to the predictions
	
	
	
	// Constructors
	protected OutagePredictor(String episodeDetails) throws MLException
	{
		// Throw exception if no episodeDetails passed
		if (!Utils.hasValue(episodeDetails))
			throw new MLException(StatusCode.BAD_REQUEST," No details to model outage episode ! ",null);
		
		// Create the root for the tree and start training
		phase = Phase.TRAIN;
		DefaultMutableTreeNode root = new DefaultMutableTreeNode( new Level("OUTAGE_MODEL") );
		frameEpisode(episodeDetails, root);
		outageModel = root;
	}
	
	
	/**
	 * Leaves phase null. updateOutageModel and predictOutage each set it before framing.
	 */
	protected OutagePredictor(DefaultMutableTreeNode trainedOutageModel) throws MLException
	{
		if (trainedOutageModel == null)
			throw new MLException(StatusCode.BAD_REQUEST," Model read failed ! ",null);
			
		outageModel = trainedOutageModel;
	}

	
	
	// To update the outage model
	protected void updateOutageModel(String currentEpisodeDetails,long timestamp) throws MLException
	{
		// Throw exception if no episodeDetails passed
		if (!Utils.hasValue(currentEpisodeDetails))
			throw new MLException(StatusCode.BAD_REQUEST," No details to model outage episode ! ",null);
		
		// Recorded with each meta entry written during this update.
		this.timestamp = timestamp;
		phase = Phase.UPDATE;
		frameEpisode(currentEpisodeDetails,outageModel);
		// Per-episode state is cleared so the next update or query starts from the stored model
		// only.
		forgetCurrentState(outageModel);		// Clean the current state of the outage model
	}

	
	// Function to check if a pattern has been seen in the current episode and if seen, predict the associated effect
	protected QueryResult predictOutage(String currentEpisodeDetails) throws MLException
	{
		// Throw exception if no episodeDetails passed
		if (!Utils.hasValue(currentEpisodeDetails))
			throw new MLException(StatusCode.BAD_REQUEST," No details to model outage episode ! ",null);
		
		phase = Phase.PREDICT;
		// Starts empty for each query, and intersectTimestamps treats an empty set as no
		// constraint yet.
		proofTimestamps = new TreeSet<Long>();
		frameEpisode(currentEpisodeDetails,outageModel);
		
		// Reset after framing because the numerical-prediction step in frameEpisode reuses this
		// field as scratch.
		prediction = new JSONObject();
		proof = new JSONObject();
		
		// Report outage(if any) in the episode and disconnect outage model from current status
		if (((Level)outageModel.getUserObject()).isStatus()) {
			prediction = framePredictions(outageModel,new JSONObject());
			if (!proofTimestamps.isEmpty()) {
				for(Long eachProofTimestamp : proofTimestamps)
					proof.put(String.valueOf(eachProofTimestamp),frameProof(outageModel,new JSONObject(),eachProofTimestamp));
			}
			forgetCurrentState(outageModel);
		}
		// Result shape is {"currentPredictions": {...}, "proofs": {"<timestamp>": {...}}}.
		return new QueryResult(new JSONObject().put("currentPredictions",prediction).put("proofs",proof));
	}

	
	// GettersSetters
	protected DefaultMutableTreeNode getOutageModel() { return outageModel; }

	
	protected void setOutageModel(DefaultMutableTreeNode outageModel) { this.outageModel = outageModel; }
	
	
	
	// To frame the outage model
	private DefaultMutableTreeNode frameEpisode(String episodeDetails,DefaultMutableTreeNode parent) throws MLException
	{
		double capacity = 1.0;
		String meta = null;
		JSONObject jObject = null;									// To parse as JSONObject
		JSONArray jArray = null;										// To parse as JSONArray
		Set<String> levelMembers = null;					// To store members of layerNext if contains any
		Set<String> keySet = null;								// To store keySet of episodeDetails if contains any
		Level currentLevel = null;		 							// To store the information at current Level
		Level parentLevel = null;									// To store parent's level details
		
		// If current Level not leaf Level get existing childrenKeys
		if (!phase.equals(Phase.TRAIN) && parent.getDepth() != 0)
			levelMembers = scanLevelMembers(parent);

		
		// Extract information at current level
		try {		// If episodeDetails is a JSONObject
			// A JSONException anywhere in this branch, such as a key whose value is not an object,
			// also lands in the array branch below. Reparsing object text as an array then fails,
			// and the error is reported as BAD_REQUEST.
			jObject = new JSONObject(episodeDetails);
			
			// If contains attributes parse and return similar episodeDetails
			if (jObject.has("A")) 
				return organizeAttributes(jObject,parent);
			
			// Get keySet
			keySet = jObject.keySet();
			
			// Initialize any variables required based on the phase of algorithm
			switch (phase) {
				case TRAIN: {
					// For each key in keySet
					DefaultMutableTreeNode child = null;
					for (String eachKey : keySet) {
						child = new DefaultMutableTreeNode(new Level(eachKey));
						frameEpisode(jObject.getJSONObject(eachKey).toString(),child);
						// The child is attached only after its subtree has been framed.
						parent.add(child);
					}
					break;
				}
				
				// Update the model with the current episode
				case UPDATE: {
					currentLevel = (Level)parent.getUserObject();
					if (parent.getLevel() > 0)
						parentLevel = (Level)((DefaultMutableTreeNode)parent.getParent()).getUserObject();
					
					// If current episodeDetails is matchMonitor
					if (keySet.contains("M")) {
						// Mark matchMonitor at current level as prediction
						currentLevel.markNumericalPrediciton(true);
						
						// Enable capacity matching at parent Level
						if (parentLevel != null) 
							parentLevel.enableMatchCapacities();
						
						// Update capacity of the current Level
						if (!keySet.contains("C"))
							throw new MLException(StatusCode.BAD_REQUEST,"CAPACITY is to be specified for " + currentLevel.getName(),null);
						capacity = jObject.getDouble("C");
						if (capacity < 1)
							throw new MLException(StatusCode.BAD_REQUEST,"Invalid CAPACITY at " + jObject.getString("ID"),null);
						jArray = jObject.getJSONArray("M");
						// Capacity becomes the monitor count per declared capacity, so 3 entries
						// with C = 4 gives 0.75. A C below 1 is rejected.
						capacity = jArray.length()/capacity;
						currentLevel.setCurrentCapacity(capacity);
						if (parentLevel != null)
							parentLevel.updateCapacity(currentLevel.getName(),capacity);
						
						// Array elements are framed against this same node, so each entry merges
						// into the current level rather than forming a new child.
						frameEpisode(jArray.toString(),parent);
					}
					else {
						// Get ID
						if (keySet.contains("ID")) {
							if (parentLevel != null)
								parentLevel.updateMeta(currentLevel.getName(),currentLevel.getCurrentCapacity(),timestamp,jObject.getString("ID"));
							else
								currentLevel.accumulateMeta(jObject.getString("ID"));
							// keySet is a view of jObject's keys, so removing ID here keeps it out
							// of the loop below.
							jObject.remove("ID");
						}
						
						// For each key in keySet
						for (String eachKey : keySet) {
							if (levelMembers != null && levelMembers.contains(eachKey)) {
								// Mark required members at current Level in the current episode
								currentLevel.accumulateCurrentPattern(eachKey,1);
								frameEpisode(jObject.getJSONObject(eachKey).toString(),getChildTree(eachKey,parent));
							}
							else {
								// Create new node and insert
								DefaultMutableTreeNode child = new DefaultMutableTreeNode(new Level(eachKey));
								// The new child is framed before it is attached, so inside that
								// call it has no parent and no children. levelMembers stays null,
								// every key becomes a new node, and an ID goes to accumulateMeta.
								// Its capacity, match flag and meta are therefore recorded on this
								// level just below.
								frameEpisode(jObject.getJSONObject(eachKey).toString(),child);
								parent.add(child);
								Level childLevel = (Level)child.getUserObject();
								currentLevel.updateCapacity(childLevel.getName(),childLevel.getCurrentCapacity());
								if (jObject.getJSONObject(eachKey).has("M"))
									currentLevel.enableMatchCapacities();
								
								// updateMeta
								currentLevel.updateMeta(childLevel.getName(),childLevel.getCurrentCapacity(),timestamp,childLevel.getCurrentMeta());
							}
						}
					}
					// Runs once per level per update, after all children have been processed.
					currentLevel.updatePatternCollection();
					break;
				}
				
				// Match the current episode and store predictions in Level
				case PREDICT: {
					currentLevel = (Level)parent.getUserObject();
					if (parent.getLevel() > 0)
						parentLevel = (Level)((DefaultMutableTreeNode)parent.getParent()).getUserObject();
					
					// If current episodeDetails is matchMonitor
					if (keySet.contains("M")) {
						// Frame matchMonitor as an episode
						jArray = jObject.getJSONArray("M");
						// The entries are framed first so that predictions recorded by them are
						// visible to the check below.
						frameEpisode(jArray.toString(),parent);
						
						// If predictions were recorded for the current level
						if (currentLevel.getCurrentPredictions() != null) {
							// Mark status for the current level
							currentLevel.markStatus(true);
							
							// Capacity must be specified and be at least 1
							if (keySet.contains("C")) {
								capacity = jObject.getDouble("C");
								if (capacity < 1)
									throw new MLException(StatusCode.BAD_REQUEST,"Invalid CAPACITY at " + currentLevel.getName(),null);
								if (parentLevel != null) {
									// The parent's weight is current capacity over declared
									// capacity, so 2 over C = 4 gives 0.5.
									parentLevel.accumulateCurrentPattern(currentLevel.getName(),currentLevel.getCurrentCapacity()/capacity);
									if (parentLevel.isMatchCapacitiesEnabled())
										intersectTimestamps(parentLevel.getMatchedTimestamps(currentLevel.getName(),(currentLevel.getCurrentCapacity()/capacity)));
								}
							}
							else
								throw new MLException(StatusCode.BAD_REQUEST,"CAPACITY is to be specified for " + currentLevel.getName(),null);
						}
					}
					else {
						// If keySet contains ID at current level,remove
						if (keySet.contains("ID")) {
							// Kept as the key for updateCurrentPredictions, and removed so it is
							// not walked as a child.
							meta = jObject.getString("ID");
							jObject.remove("ID");
						}
						
						// For each key in keySet other than "ID", shift to appropriate leaf node and parse respective value
						DefaultMutableTreeNode childNode = null;
						Level childLevel = null;
						for (String eachKey : keySet) {
							if (levelMembers.contains(eachKey)) {
								childNode = getChildTree(eachKey,parent);
								frameEpisode(jObject.getJSONObject(eachKey).toString(),childNode);
								
								childLevel = (Level)childNode.getUserObject();
								// Each child counts once with weight 1, and only when its own
								// framing set its status.
								if (childLevel.isStatus() && !currentLevel.doesPatternHave(eachKey))
									currentLevel.accumulateCurrentPattern(eachKey,1);
							}
						}
						
						// If a pattern was recorded at the current level
						if (currentLevel.getCurrentPattern() != null) {
							// Mark status for the current level and its parent
							currentLevel.markStatus(true);
							// Status propagates one level up here. Higher levels are marked as the
							// recursion unwinds into their frames.
							if (parentLevel != null) {
								parentLevel.markStatus(true);
								if (parentLevel.isMatchCapacitiesEnabled())
									intersectTimestamps(parentLevel.getMatchedTimestamps(currentLevel.getName(),1));
							}
							
							// Generate prediction and update current predictions for the current level
							if (currentLevel.isNumericalPredictionEnabled()) {
								// Cloning a DefaultMutableTreeNode shares the user object, so the
								// copy points at this same Level. Switching numerical prediction
								// off makes framePredictions walk the children instead of
								// returning stored predictions. It is then switched back on and
								// the pattern cleared so the next entry starts fresh.
								currentLevel.markNumericalPrediciton(false);
								prediction = framePredictions(getSubTree(parent,new DefaultMutableTreeNode()),new JSONObject());
								currentLevel.updateCurrentPredictions(meta,prediction);
								currentLevel.updateCurrentCapacity();
								
								currentLevel.markNumericalPrediciton(true);
								currentLevel.cleanCurrentPattern();
							}
						}
					}
					break;
				}
			}
			return parent;
		}
		catch (JSONException notObject) {		// If episodeDetails is a JSONArray
			try {
				currentLevel = (Level)parent.getUserObject();
				jArray = new JSONArray(episodeDetails);
				for (int arrayIndex=0; arrayIndex < jArray.length(); ++arrayIndex)
					frameEpisode(jArray.get(arrayIndex).toString(),parent);
				
				return parent;
			}
			catch (JSONException notArray) {		// notArray = Error due to episodeDetails not JSONFormat
				// Reached when the text is neither a JSON object nor an array.
				throw new MLException(StatusCode.BAD_REQUEST," episodeDetails not structured properly ! ",notArray);
			}
		}
	}
	
	
	// To accumulateAttributes
	private DefaultMutableTreeNode organizeAttributes(JSONObject jObject,DefaultMutableTreeNode parent) throws MLException
	{
		// If required nodes for function are not passed
		if (parent == null)
			throw new MLException(StatusCode.BAD_REQUEST," Episode details not structured properly ! ",null);
		
		// Get attribute details
		JSONObject attributes = null;
		try {
			attributes = jObject.getJSONObject("A");
		}
		catch (JSONException noAttributes) {
			throw new MLException(StatusCode.BAD_REQUEST,parent.getUserObject() + " does not have any attributes ! ",noAttributes);
		}
		
		// Get the attributes of current level and parent if any
		Level currentLevel = (Level)parent.getUserObject();
		Level parentLevel = null;
		if (parent.getLevel() > 0)
			parentLevel = (Level)((DefaultMutableTreeNode)parent.getParent()).getUserObject();
		
		// If current Level not leaf Level get existing childrenKeys
		Set<String> levelMembers = null;
		if (!phase.equals(Phase.TRAIN) && parent.getDepth() != 0)
			levelMembers = scanLevelMembers(parent);
		
		
		// Initialize any variables required based on the phase of algorithm
		switch (phase) {
			// Frame attributes at current Level
			case TRAIN: {
				for (String eachAttribute : attributes.keySet())
					parent.add(new DefaultMutableTreeNode(new Attribute(eachAttribute),false));
				break;
			}
			
			// Update attributes snapshot at current Level
			case UPDATE: {
				// If current level is monitor_details, then enable numerical prediction
				if (currentLevel.getName().equals("monitor_details"))
					currentLevel.markNumericalPrediciton(true);
				
				// Get meta if any
				if (jObject.keySet().contains("ID")) {
					if (parentLevel != null)
						parentLevel.updateMeta(currentLevel.getName(),currentLevel.getCurrentCapacity(),timestamp,jObject.getString("ID"));
					else
						currentLevel.accumulateMeta(jObject.getString("ID"));
				}
				
				// Parse each attribute and update retrospectives
				double equivalent = 0.0;
				for (String eachAttribute : attributes.keySet()) {
					try {
						equivalent = attributes.getDouble(eachAttribute);
						// Known attributes gain a snapshot, and unseen ones become new leaves
						// seeded with this value. A non-numeric value is rejected.
						if (levelMembers != null && levelMembers.contains(eachAttribute))
							((Attribute)getChildTree(eachAttribute,parent).getUserObject()).addEpisodeSnapshot(equivalent);
						else
							parent.add(new DefaultMutableTreeNode(new Attribute(eachAttribute).setEpisodeSnapshot(equivalent),false));
					}
					catch (JSONException noEquivalent) {
						throw new MLException(StatusCode.BAD_REQUEST,eachAttribute + " does not have any episode equivalent recorded ! ",noEquivalent);
					}
				}
				break;
			}
			
			// Generate predictions and store in current level
			case PREDICT: {
				double significance = -1;
				Attribute eachChildAttribute = null;
				JSONObject attributePredictions = new JSONObject();
				for (String eachAttribute : attributes.keySet()) {
					if (levelMembers.contains(eachAttribute)) {
						eachChildAttribute = (Attribute)getChildTree(eachAttribute,parent).getUserObject();
						try {
							significance = eachChildAttribute.checkCurrentEpisode(attributes.getDouble(eachAttribute));
						}
						catch (JSONException noEpisode) {
							throw new MLException(StatusCode.BAD_REQUEST,eachAttribute + " does not have any episode recorded ! ",noEpisode);
						}
						// A return of -1 from checkCurrentEpisode means not significant, so that
						// attribute is left out.
						if (significance != -1)
							attributePredictions.put(eachAttribute,significance);
					}
				}
				// The level is marked only when at least one attribute is significant. Predictions
				// are keyed by the episode ID, or by the level name when there is none.
				if (attributePredictions.length() == 0)
					currentLevel.markStatus(false);
				else {
					currentLevel.markStatus(true);
					currentLevel.updateCurrentCapacity();
					if (currentLevel.getName().equals("monitor_details"))
						parentLevel.accumulateCurrentPattern("monitor_details",1.0);
					if (jObject.has("ID"))
						currentLevel.updateCurrentPredictions(jObject.getString("ID"),attributePredictions);
					else
						currentLevel.updateCurrentPredictions(currentLevel.getName(),attributePredictions);
				}
				
				break;
			}
		}
		return parent;
	}
	
	
	
	// To scan member attributes of given level. If empty, return empty HashSet else return all members
	private Set<String> scanLevelMembers(DefaultMutableTreeNode parent) throws MLException
	{
		int depth = parent.getDepth();
		int childCount = parent.getChildCount();
		Set<String> levelMembers = new HashSet<String>();
		for (int eachChild=0; eachChild < childCount; eachChild++) {
			// Depth 1 means every child is a leaf, and those hold Attribute objects; deeper nodes
			// hold Level children.
			if (depth == 1)
				levelMembers.add(((Attribute)(((DefaultMutableTreeNode)parent.getChildAt(eachChild)).getUserObject())).getName());
			else
				levelMembers.add(((Level)(((DefaultMutableTreeNode)parent.getChildAt(eachChild)).getUserObject())).getName());
		}
		return levelMembers;
	}
	
	
	// To get tree of child with given key
	private DefaultMutableTreeNode getChildTree(String key,DefaultMutableTreeNode parent)
	{
		int depth = parent.getDepth();
		int childCount = parent.getChildCount();
		// Uses the same depth rule as scanLevelMembers, and returns null when no child has the
		// name.
		for (int eachChild = 0; eachChild < childCount; eachChild++) {
			if (depth == 1) {
				if (key.equals((((Attribute)((DefaultMutableTreeNode)parent.getChildAt(eachChild)).getUserObject()).getName())))
					return((DefaultMutableTreeNode)parent.getChildAt(eachChild));
			}
			else if (key.equals(((Level)((DefaultMutableTreeNode)parent.getChildAt(eachChild)).getUserObject()).getName()))
				return((DefaultMutableTreeNode)parent.getChildAt(eachChild));
		}
		return null;
	}
	

	// To get equivalent subTree
	private DefaultMutableTreeNode getSubTree(DefaultMutableTreeNode node,DefaultMutableTreeNode subTree)
	{
		// This is a shallow copy with no parent or children and the same user object. Children are
		// copied recursively below.
		subTree = (DefaultMutableTreeNode)node.clone();
		if (node.getChildCount() != 0) {
			Enumeration<?> children = node.children();
			while (children.hasMoreElements())
				subTree.add(getSubTree((DefaultMutableTreeNode)children.nextElement(),new DefaultMutableTreeNode()));
		}
		return subTree;
	}
	
	
	// To frame the predictions
		private JSONObject framePredictions(DefaultMutableTreeNode node,JSONObject framedPredicitons)
		{
			Level currentLevel = (Level)node.getUserObject();
			if (currentLevel.isStatus()) {
				if (currentLevel.isNumericalPredictionEnabled()) {
					// A monitor_details level stores its predictions nested under its own name, so
					// that inner object is unwrapped.
					if (currentLevel.getName().equals("monitor_details"))
						return(currentLevel.getCurrentPredictions().getJSONObject("monitor_details"));
					else
						return(currentLevel.getCurrentPredictions());
				}
				else {
					Enumeration<?> children = node.children();
					DefaultMutableTreeNode childNode = null;
					Level childLevel = null;
					while (children.hasMoreElements())
					{
						childNode = (DefaultMutableTreeNode)children.nextElement();
						childLevel = (Level)childNode.getUserObject();
						if (childLevel.isStatus()) {
							// Only children with status set appear, keyed by child level name.
							framedPredicitons.put(childLevel.getName(),framePredictions(childNode,new JSONObject()));
							HashMap<HashSet<String>,Double> relatedPredictions = null;
							if (((relatedPredictions = currentLevel.getRelatedPredictions()) != null))
								framedPredicitons.put("predictions",relatedPredictions);
						}
					}
					return framedPredicitons;
				}
			}
			else
				return framedPredicitons;
		}
		
		
	// To frame the proof for the predictions
	private JSONObject frameProof(DefaultMutableTreeNode node,JSONObject framedProof,
											long timestamp)
	{
		Level currentLevel = (Level)node.getUserObject();
		// Descends only matched, non-numerical levels, since numerical levels carry predictions
		// rather than proof.
		if (currentLevel.isStatus() && !currentLevel.isNumericalPredictionEnabled()) {
			// Get proof from children
			Enumeration<?> children = node.children();
			DefaultMutableTreeNode childNode = null;
			Level childLevel = null;
			while (children.hasMoreElements())
			{
				childNode = (DefaultMutableTreeNode)children.nextElement();
				childLevel = (Level)childNode.getUserObject();
				if (childLevel.isStatus() && !childLevel.isNumericalPredictionEnabled())
					framedProof.put(childLevel.getName(),frameProof(childNode,new JSONObject(),timestamp));
			}
			
			// Get self meta if any
			if (currentLevel.isMatchCapacitiesEnabled()) {
				JSONObject meta = currentLevel.getProof(timestamp);
				// Meta keys are merged into the same object as the child proofs, so a meta key
				// equal to a child name replaces that child's entry.
				for (String eachKey : meta.keySet())
					framedProof.put(eachKey,meta.get(eachKey));
			}
		}
		return framedProof;
	}
	
	
	// To intersect the proof timestamps with the matched timestamps of the parent
	private void intersectTimestamps(TreeSet<Long> currentProofTimestamps)
	{
		// An empty set is ignored. The first non-empty set seeds the result and later ones
		// intersect it, so {10,20,30} then {20,30,40} leaves {20,30}.
		if (!currentProofTimestamps.isEmpty()) {
			if (proofTimestamps.isEmpty())
				proofTimestamps.addAll(currentProofTimestamps);
			else
				proofTimestamps.retainAll(currentProofTimestamps);
		}
	}
	
	
	// To take the disconnect from current state
	protected void forgetCurrentState(DefaultMutableTreeNode tree)
	{
		// Enumerate all the nodes in the tree (ones with isLeaf = false)
		Enumeration<?> treeEnumeration = tree.breadthFirstEnumeration();
		DefaultMutableTreeNode eachNode = null;
		while(treeEnumeration.hasMoreElements()) {
			// Only non-leaf nodes are cast to Level, because leaves can hold Attribute objects.
			if (!(eachNode = ((DefaultMutableTreeNode)treeEnumeration.nextElement())).isLeaf())
				( (Level)eachNode.getUserObject() ).forgetCurrentState();
		}
	}
}
