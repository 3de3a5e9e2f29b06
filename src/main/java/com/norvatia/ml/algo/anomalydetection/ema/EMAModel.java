package com.norvatia.ml.algo.anomalydetection.ema;

import java.io.Serializable;

/**
 * This class encapsulates data corresponding to Exponential Moving Average (EMA) model.
 *
 */
public class EMAModel implements Serializable {
	/**
	 * Changing this value makes models serialized under the current value fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Monthly arrays have 12 slots indexed by month minus one, so 0 is January. The EMA, variance,
	 * aggregate and latest period at one index describe one slot and are read and written
	 * together.
	 */
	private double[] monthlyEMA;
	/**
	 * A variance of -1 marks a slot that got no point when the model was built. Its EMA is 0 then.
	 */
	private double[] monthlyVariance;
	private double[] monthlyAggregate;
	/**
	 * Holds the period value last used for each slot. For monthly slots the period is the year of
	 * the point.
	 */
	private int[] monthlyLatestPeriod;
	/**
	 * Daily arrays have 35 slots, indexed by week of the month and weekday as (dayOfMonth - 1) / 7
	 * * 7 + weekday - 1, with Monday as weekday 1. A Wednesday the 10th gives 1 * 7 + 3 - 1 = 9. A
	 * Sunday the 31st gives 4 * 7 + 7 - 1 = 34, the last slot.
	 */
	private double[] dailyEMA;
	private double[] dailyVariance;
	private double[] dailyAggregate;
	/**
	 * For daily slots the period is the month number, 1 to 12.
	 */
	private int[] dailyLatestPeriod;
	/**
	 * Interval arrays have 1440 / aggregationInterval slots, indexed by minutes since midnight
	 * divided by the interval. With 10-minute intervals there are 144 slots, and 13:45 falls in
	 * slot 825 / 10 = 82.
	 */
	private double[] intervalEMA;
	private double[] intervalVariance;
	private double[] intervalAggregate;
	/**
	 * For interval slots the period is the day of the month, 1 to 31.
	 */
	private int[] intervalLatestPeriod;
	/**
	 * Epoch milliseconds of the latest point applied. The detector derives it from epoch seconds,
	 * so it is a multiple of 1000.
	 */
	private long lastTimestamp;
	
	/**
	 * Returns the Exponential Move Average (EMA) values for all the months.
	 * @return An array of EMA values for all the months.
	 */
	public double[] getMonthlyEMA() {
		return monthlyEMA;
	}
	/**
	 * Sets the Exponential Move Average (EMA) values for all the months.
	 * @param monthlyEMA EMA values for all the months.
	 */
	public void setMonthlyEMA(double[] monthlyEMA) {
		// The array is stored, not copied. The detector updates slots in place through the arrays
		// returned by the getters, so the model and any caller holding an array see the same
		// values.
		this.monthlyEMA = monthlyEMA;
	}
	
	/**
	 * Returns the Variances of the Exponential Move Average (EMA) values for all the months.
	 * @return An array of Variances of the EMA values for all the months.
	 */
	public double[] getMonthlyVariance() {
		return monthlyVariance;
	}
	/**
	 * Sets the Variances of the Exponential Move Average (EMA) values for all the months.
	 * @param monthlyVariance  Variances of the EMA values for all the months.
	 */
	public void setMonthlyVariance(double[] monthlyVariance) {
		this.monthlyVariance = monthlyVariance;
	}
	
	/**
	 * Returns the Aggregates of the Exponential Move Average (EMA) values for all the months.
	 * @return An array of Aggregates of the EMA values for all the months.
	 */
	public double[] getMonthlyAggregate() {
		return monthlyAggregate;
	}
	/**
	 * Sets the Aggregates of the Exponential Move Average (EMA) values for all the months.
	 * @param monthlyAggregate Aggregates of the EMA values for all the months.
	 */
	public void setMonthlyAggregate(double[] monthlyAggregate) {
		this.monthlyAggregate = monthlyAggregate;
	}
	
	/**
	 * Returns the latest period corresponding to the Exponential Move Average (EMA) values 
	 * for all the months.
	 * @return An array of latest periods corresponding to the EMA values for all the months.
	 */
	public int[] getMonthlyLatestPeriod() {
		return monthlyLatestPeriod;
	}
	/**
	 * Sets the latest period corresponding to the Exponential Move Average (EMA) values
	 * for all the months.
	 * @param monthlyLatestPeriod Latest period corresponding to the EMA values for all the months.
	 */
	public void setMonthlyLatestPeriod(int[] monthlyLatestPeriod) {
		this.monthlyLatestPeriod = monthlyLatestPeriod;
	}
	
	/**
	 * Returns the Exponential Move Average (EMA) values for all the days.
	 * The days are religiously counted from 1st of the month to 31st of the month.
	 * The EMA values are accommodated in an array of 35.
	 *  Daily values are accommodated with more buckets allowing for weekly variation like smaller values on weekends
	 * @return An array of EMA values for all the days.
	 */
	public double[] getDailyEMA() {
		return dailyEMA;
	}
	/**
	 * Sets the Exponential Move Average (EMA) values for all the days.
	 * The days are religiously counted from 1st of the month to 31st of the month.
	 * The EMA values are accommodated in an array of 35.
	 *  Daily values are accommodated with more buckets allowing for weekly variation like smaller values on weekends.
	 * @param dailyEMA EMA values for all the days.
	 */
	public void setDailyEMA(double[] dailyEMA) {
		this.dailyEMA = dailyEMA;
	}	
	/**
	 * Returns the Variances of the Exponential Move Average (EMA) values for all the days.
	 * @return An array of Variances of the EMA values for all the days.
	 * The days are religiously counted from 1st of the month to 31st of the month.
	 * The EMA values are accommodated in an array of 35.
	 *  Daily values are accommodated with more buckets allowing for weekly variation like smaller values on weekends.
	 */
	public double[] getDailyVariance() {
		return dailyVariance;
	}
	/**
	 * Sets the Variances of the Exponential Move Average (EMA) values for all the days.
	 * The days are religiously counted from 1st of the month to 31st of the month.
	 * The EMA values are accommodated in an array of 35.
	 *  Daily values are accommodated with more buckets allowing for weekly variation like smaller values on weekends.
	 * @param dailyVariance  Variances of the EMA values for all the days.
	 */
	public void setDailyVariance(double[] dailyVariance) {
		this.dailyVariance = dailyVariance;
	}	
	/**
	 * Returns the Aggregates  of the Exponential Move Average (EMA) values for all the days.
	 * @return An array of Aggregates of the EMA values for all the days.
	 * The days are religiously counted from 1st of the month to 31st of the month.
	 * The EMA values are accommodated in an array of 35.
	 *  Daily values are accommodated with more buckets allowing for weekly variation like smaller values on weekends.
	 */
	public double[] getDailyAggregate() {
		return dailyAggregate;
	}
	/**
	 * Sets the Aggregates  of the Exponential Move Average (EMA) values for all the days.
	 * The days are religiously counted from 1st of the month to 31st of the month.
	 * The EMA values are accommodated in an array of 35.
	 *  Daily values are accommodated with more buckets allowing for weekly variation like smaller values on weekends.
	 * @param dailyAggregate Aggregates  of the EMA values for all the days.
	 */
	public void setDailyAggregate(double[] dailyAggregate) {
		this.dailyAggregate = dailyAggregate;
	}	
	/**
	 * Returns the last period corresponding to the Exponential Move Average (EMA) values
	 * for all the days.
	 * @return Latest period corresponding to the EMA values for all the days.
	 * The days are  counted from 1st  to 31st 
	 * The EMA values are accommodated in an array of 35.
	 *  Daily values are accommodated with more buckets allowing for weekly variation 
	 *  like smaller values on weekends.
	 */
	public int[] getDailyLatestPeriod() {
		return dailyLatestPeriod;
	}
	/**
	 * Sets the last period corresponding to the Exponential Move Average (EMA) values
	 * for all the days.
	 * @param dailyLatestPeriod Latest period corresponding to the EMA values for all 
	 * the days. The days are  counted from 1st  to 31st 
	 * The EMA values are accommodated in an array of 35.
	 *  Daily values are accommodated with more buckets allowing for weekly variation 
	 *  like smaller values on weekends.
	 */
	public void setDailyLatestPeriod(int[] dailyLatestPeriod) {
		this.dailyLatestPeriod = dailyLatestPeriod;
	}	

	/**
	 * Returns the Exponential Move Average (EMA) values for inter day intervals.
 	 * @return An array of EMA values for all the inter day intervals.
	 * The intervals are religiously counted from the beginning of the day.
	 * If each interval is 10 mins, then the EMA value will be for each 10 minute interval of a day.
	 */
	public double[] getIntervalEMA() {
		return intervalEMA;
	}
	/**
	 * Sets the Exponential Move Average (EMA) values for inter day intervals.
	 * The intervals are religiously counted from the beginning of the day.
	 * If each interval is 10 mins, then the EMA value will be for each 10 minute interval of a day.
	 * @param intervalEMA  EMA values for inter day intervals.
	 */
	public void setIntervalEMA(double[] intervalEMA) {
		this.intervalEMA = intervalEMA;
	}	
	/**
	 * Returns the Variances of the Exponential Move Average (EMA) values for inter day intervals.
	 * @return  the Variances of the Exponential Move Average (EMA) values for inter day intervals as 
	 * an array.
	 * The intervals are religiously counted from the beginning of the day.
	 * If each interval is 10 mins, then the EMA value will be for each 10 minute interval of a day.
	 */
	public double[] getIntervalVariance() {
		return intervalVariance;
	}
	/**
	 * Sets the Variances of the Exponential Move Average (EMA) values for inter day intervals.
	 * The intervals are religiously counted from the beginning of the day.
	 * If each interval is 10 mins, then the EMA value will be for each 10 minute interval of a day.
	 * @param intervalVariance  the Variances of the Exponential Move Average (EMA) values for inter 
	 * day intervals as  an array.
	 */
	public void setIntervalVariance(double[] intervalVariance) {
		this.intervalVariance = intervalVariance;
	}	
	/**
	 * Returns the Aggregates of the Exponential Move Average (EMA) values for inter day intervals.
	 * @return Aggregates of the Exponential Move Average (EMA) values for inter day intervals as 
	 * an array.
	 * The intervals are religiously counted from the beginning of the day.
	 * If each interval is 10 mins, then the EMA value will be for each 10 minute interval of a day.
	 */
	public double[] getIntervalAggregate() {
		return intervalAggregate;
	}
	/**
	 * Sets the Aggregates of the Exponential Move Average (EMA) values for inter day intervals.
	 * The intervals are religiously counted from the beginning of the day.
	 * If each interval is 10 mins, then the EMA value will be for each 10 minute interval of a day.
	 * @param intervalAggregate Aggregates of the Exponential Move Average (EMA) values for inter 
	 * day intervals as  an array.
	 */
	public void setIntervalAggregate(double[] intervalAggregate) {
		this.intervalAggregate = intervalAggregate;
	}	
	/**
	 * Returns the last period corresponding to the Exponential Move Average (EMA) values
	 * for all the inter day intervals.
	 * The intervals are religiously counted from the beginning of the day.
	 * If each interval is 10 mins, then the EMA value will be for each 10 minute interval of a day.
	 * @return Latest period corresponding to the EMA values for all the inter day intervals.
	 */
	public int[] getIntervalLatestPeriod() {
		return intervalLatestPeriod;
	}
	/**
	 * Sets the last period corresponding to the Exponential Move Average (EMA) values
	 * for all the inter day intervals.
	 * The intervals are religiously counted from the beginning of the day.
	 * If each interval is 10 mins, then the EMA value will be for each 10 minute interval of a day.
	 * @param intervalLatestPeriod Latest period corresponding to the EMA values for all 
	 * the inter day intervals.
	 */
	public void setIntervalLatestPeriod(int[] intervalLatestPeriod) {
		this.intervalLatestPeriod = intervalLatestPeriod;
	}	
	
	/**
	 * Returns the last time stamp encountered (for which EMA has been updated).
	 * @return Last time stamp encountered (for which EMA has been updated).
	 */
	public long getLastTimestamp() {
		return lastTimestamp;
	}
	/**
	 * Sets the last time stamp encountered (for which EMA has been updated).
	 * @param lastTimestamp encountered (for which EMA has been updated).
	 */
	public void setLastTimestamp(long lastTimestamp) {
		this.lastTimestamp = lastTimestamp;
	}
}
