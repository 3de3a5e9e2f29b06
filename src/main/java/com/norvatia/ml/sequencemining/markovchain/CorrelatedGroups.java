package com.norvatia.ml.sequencemining.markovchain;

import java.util.LinkedList;

/**
 * This class represents a CorrelatedGroups with all event. Each element in a
 * group represents the one event.
 * 
 */
public class CorrelatedGroups {

	private LinkedList<String> group = new LinkedList<>();

	protected CorrelatedGroups(String alert) {
		group.add(alert);
	}

	protected void addAlert(String alert) {
		group.add(alert);
	}

	/**
	 * The constructor always adds one alert, so the group is never empty and the last index is
	 * valid.
	 */
	protected String getLatestAlert() {
		return group.get(group.size() - 1);
	}
}
