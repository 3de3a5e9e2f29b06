/*
 * Learns the spread of one named attribute's snapshot values and scores a new value against it.
 * The snapshot methods build or extend running statistics, and checkCurrentEpisode returns -1 when
 * nothing was learned or the value lies too far from the mean; otherwise it returns the upper-tail
 * probability of its distance.
 */
package com.norvatia.ml.timeseries.outageprediction;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.wrapper.exception.MLException;

import java.io.Serializable;

import org.apache.commons.math3.distribution.NormalDistribution;

public class Attribute implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Width of the acceptance band in standard deviations: a distance of 2.5 sigma or more scores
	 * -1.
	 */
	private static final double SIGMA_FACTOR = 2.5;
	private String name = null;
	private BasicStatistics slopeStatistics = null;

	protected Attribute(String name)
	{
		this.name=name;
	}
	
	protected Attribute setName(String name)
	{
		this.name = name;
		return this;
	}
	
	protected String getName()
	{
		return this.name;
	}
	
	protected Attribute setEpisodeSnapshot(double equivalent) throws MLException
	{
		this.slopeStatistics = new BasicStatistics(new double[] { equivalent });
		return this;
	}
	
	protected void addEpisodeSnapshot(double equivalent) throws MLException
	{
		if(this.slopeStatistics == null)
			this.slopeStatistics = new BasicStatistics(new double[] { equivalent });
		else
			this.slopeStatistics.updateStatistics(equivalent);
	}
	
	protected double checkCurrentEpisode(double equivalent) throws MLException
	{
		if(this.slopeStatistics == null)
		{
			return -1;
		}
		
		double distributionMu = this.slopeStatistics.getMean();
		// With zero spread, a quarter of the mean is used as sigma; if that is zero or negative,
		// zError can never be below it, so -1 returns before any distribution is built.
		double distributionSigma = this.slopeStatistics.getStandardDeviation() == 0 ?
				0.25 * distributionMu :
				this.slopeStatistics.getStandardDeviation();
		
		double zError = Math.abs(equivalent - distributionMu);
		
		if(zError < Attribute.SIGMA_FACTOR * distributionSigma)
		{
			NormalDistribution normalDistribution = new NormalDistribution(0, distributionSigma);
			// Example: mean 10, sigma 2 and value 12 give zError 2, under 5, and 1 - P(X<=2) for
			// N(0,2) is about 0.1587, so about 0.158701 is returned.
			return (1.0 - normalDistribution.cumulativeProbability(zError)) + 0.000001;
			// We are adding 10^-6 for avoiding scenarios where zScore is extremely higher than normal distribution 
			// and hence p-value is 0. But it is also true that the zScore lies within 2.5 sigma. 
		}else
		{
			return -1;
		}
	}
}
