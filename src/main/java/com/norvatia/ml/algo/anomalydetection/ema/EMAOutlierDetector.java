/*
 * Builds and keeps seasonal exponential-moving-average baselines for rows of delimited text, each
 * holding a timestamp and a numeric value, in three bucket sets: 12 months, 35 week-of-month and
 * weekday slots, and one slot per aggregation interval of a day. createModel trains a fresh
 * EMAModel through processTimestamps and records the last timestamp. updateModel and runModel then
 * advance that model row by row through processTimestamp, which rebuilds each bucket's
 * ExponentialMovingAverage from the model's arrays, feeds it the value and writes the new state
 * back into those same arrays. Both walk a grid of aggregation steps and feed a zero for each step
 * that has no row. runModel also returns each row's anomaly maps, and getThreshold and
 * getThresholds derive average plus noOfStds standard deviations from a trained model.
 */
package com.norvatia.ml.algo.anomalydetection.ema;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.norvatia.ml.algo.anomalydetection.ema.EMAParameters.Period;

/**
 * This class creates, updates and runs Exponential Moving Average (EMA) models to detect
 * outliers on monthly, daily and inter day interval level.
 *
 */
public class EMAOutlierDetector {
	private EMAParameters parameters;
	private Map<Integer, Map<String, String>> anomalies;

	public EMAOutlierDetector(EMAParameters parameters) {
		this.parameters = parameters;
	}

	public EMAParameters getParameters() {
		return parameters;
	}

	public Map<Integer, Map<String, String>> getAnomalies() {
		return anomalies;
	}

	/**
	 * Trains a new model from every row, then parses the last row's timestamp and stores it in
	 * epoch milliseconds so that later updateModel or runModel calls continue the step grid from
	 * there. An empty list fails at inputData.get(-1), so at least one row is required.
	 */
	public EMAModel createModel(List<String> inputData) {
		int aggregationInterval = parameters.getAggregationInterval();
		String timestampPattern = parameters.getTimestampPattern();
		int noOfPoints = parameters.getNoOfPoints();
		int noOfStds = parameters.getNoOfStds();
		ZoneId zoneId = parameters.getZoneId();
		String delimiter = parameters.getDelimiter();

		EMAModel model = processTimestamps(inputData, delimiter, aggregationInterval, noOfPoints, noOfStds,
				timestampPattern, zoneId);
		String[] values = inputData.get(inputData.size() - 1).split(delimiter);
		LocalDateTime date = getDate(values[0], timestampPattern, zoneId);
		// toEpochSecond drops sub-second precision, so stored timestamps are whole seconds
		// expressed as milliseconds, the same form runModel and updateModel compute.
		model.setLastTimestamp(date.atZone(zoneId).toEpochSecond() * 1000);
		return model;
	}

	/**
	 * Returns one map per input row, in input order, while also updating the model in place.
	 * Example with a 10 minute interval, last timestamp T and a row at T+30min: the gap loop feeds
	 * zero at T+10 and T+20, stops at T+30 because that is not strictly less, and then the row
	 * itself is processed.
	 */
	public List<Map<Integer, Map<String, String>>> runModel(List<String> inputData, EMAModel model) {
		int aggregationInterval = parameters.getAggregationInterval();
		String timestampPattern = parameters.getTimestampPattern();
		int noOfPoints = parameters.getNoOfPoints();
		int noOfStds = parameters.getNoOfStds();
		ZoneId zoneId = parameters.getZoneId();
		String delimiter = parameters.getDelimiter();
		long lastTimestamp = model.getLastTimestamp();

		List<Map<Integer, Map<String, String>>> outliers = new ArrayList<Map<Integer, Map<String, String>>>();

		for (int i = 0; i < inputData.size(); i++) {
			// Column 0 is the timestamp and column 1 the value. String.split treats the delimiter
			// as a regular expression, so regex metacharacters such as a pipe must be escaped in
			// the parameters.
			String[] values = inputData.get(i).split(delimiter);
			LocalDateTime date = getDate(values[0], timestampPattern, zoneId);
			long dataTimestamp = date.atZone(zoneId).toEpochSecond() * 1000;
			long aggregationStep = aggregationInterval * 60 * 1000;
			lastTimestamp = lastTimestamp + aggregationStep;
			while (lastTimestamp < dataTimestamp) {
				processTimestamp(LocalDateTime.ofInstant(Instant.ofEpochMilli(lastTimestamp), zoneId), 0,
						aggregationInterval, noOfPoints, noOfStds, model);
				lastTimestamp = lastTimestamp + aggregationStep;
			}
			Map<Integer, Map<String, String>> anomalies = processTimestamp(date, Double.parseDouble(values[1]),
					aggregationInterval, noOfPoints, noOfStds, model);
			// An empty map stands in for "no anomaly" so the outliers list stays index-aligned
			// with inputData.
			if (anomalies == null) {
				anomalies = new HashMap<Integer, Map<String, String>>();
			}
			outliers.add(anomalies);
			// Resetting to the row's own timestamp, not to the grid value, lets a row off the step
			// grid shift the grid. A row at or before the previous timestamp is processed without
			// any gap fill.
			lastTimestamp = dataTimestamp;
		}
		model.setLastTimestamp(lastTimestamp);
		return outliers;
	}

	/**
	 * Follows the same gap-filling and per-row path as runModel but discards the anomaly maps, so
	 * it only moves the model forward.
	 */
	public void updateModel(List<String> inputData, EMAModel model) {
		int aggregationInterval = parameters.getAggregationInterval();
		String timestampPattern = parameters.getTimestampPattern();
		int noOfPoints = parameters.getNoOfPoints();
		int noOfStds = parameters.getNoOfStds();
		ZoneId zoneId = parameters.getZoneId();
		String delimiter = parameters.getDelimiter();
		long lastTimestamp = model.getLastTimestamp();
		for (String inputRow : inputData) {
			String[] values = inputRow.split(delimiter);
			LocalDateTime date = getDate(values[0], timestampPattern, zoneId);
			long dataTimestamp = date.atZone(zoneId).toEpochSecond() * 1000;
			long aggregationStep = aggregationInterval * 60 * 1000;
			lastTimestamp = lastTimestamp + aggregationStep;
			while (lastTimestamp < dataTimestamp) {
				processTimestamp(LocalDateTime.ofInstant(Instant.ofEpochMilli(lastTimestamp), zoneId), 0,
						aggregationInterval, noOfPoints, noOfStds, model);
				lastTimestamp = lastTimestamp + aggregationStep;
			}
			processTimestamp(date, Double.parseDouble(values[1]), aggregationInterval, noOfPoints, noOfStds, model);
			lastTimestamp = dataTimestamp;
		}
		model.setLastTimestamp(lastTimestamp);
	}

	/**
	 * Trains all bucket sets from scratch. Each bucket's ExponentialMovingAverage is created on
	 * the first value that lands in it and updated afterwards, and the final state is copied into
	 * plain arrays on the model. The period marker passed along is the year for month buckets, the
	 * month number for day buckets and the day of month for interval buckets.
	 */
	public static EMAModel processTimestamps(List<String> inputData, String delimiter, int aggregationInterval,
											 int noOfPoints, int noOfStds, String timestampPattern, ZoneId zoneId) {
		EMAModel model = new EMAModel();
		double[] monthlyEMA = new double[12];
		double[] monthlyVariance = new double[12];
		double[] monthlyAggregate = new double[12];
		int[] monthlyLatestPeriod = new int[12];
		ExponentialMovingAverage[] monthlyEM = new ExponentialMovingAverage[12];
		double[] dailyEMA = new double[35];
		double[] dailyVariance = new double[35];
		double[] dailyAggregate = new double[35];
		int[] dailyLatestPeriod = new int[35];
		ExponentialMovingAverage[] dailyEM = new ExponentialMovingAverage[35];
		// One bucket per step of a 1440-minute day. For example, a 10 minute interval gives 144
		// interval buckets.
		int noOfInterval = 1440 / aggregationInterval;
		double[] intervalEMA = new double[noOfInterval];
		double[] intervalVariance = new double[noOfInterval];
		double[] intervalAggregate = new double[noOfInterval];
		int[] intervalLatestPeriod = new int[noOfInterval];
		ExponentialMovingAverage[] intervalEM = new ExponentialMovingAverage[noOfInterval];

		LocalDateTime date = null;
		int year = -1;
		int month = -1;
		int day = -1;
		int hour = -1;
		int minute = -1;
		int dayIndex = -1;
		DayOfWeek dayOfWeek = null;
		long lastTimestamp = 0;
		long aggregationStep = aggregationInterval * 60 * 1000;
		for (int i = 0; i < inputData.size(); i++) {
			String[] values = inputData.get(i).split(delimiter);
			date = getDate(values[0], timestampPattern, zoneId);
			long currentTimestamp = date.atZone(zoneId).toEpochSecond() * 1000;
			// Starting from the first row's own time means no zero filling happens before the
			// first row.
			if (i == 0) {
				lastTimestamp = currentTimestamp;
			}
			// fill the gaps between two points with zero values
			while (lastTimestamp < currentTimestamp) {
				LocalDateTime currentDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(lastTimestamp), zoneId);
				day = currentDate.getDayOfMonth() - 1;
				hour = currentDate.getHour();
				minute = currentDate.getMinute();
				month = currentDate.getMonthValue() - 1;
				dayOfWeek = currentDate.getDayOfWeek();
				year = currentDate.getYear();
				if (monthlyEM[month] == null) {
					monthlyEM[month] = new ExponentialMovingAverage(noOfPoints, noOfStds, 0, Period.MONTHLY, year);
				} else {
					monthlyEM[month].updateEMA(0, year);
				}
				// Week of month (day / 7) times 7 plus weekday, with Monday as 0. For example, the
				// 16th falling on a Saturday gives 2*7 + 6 - 1 = 19. The 31st on a Sunday gives 28
				// + 6 = 34, the largest index, hence 35 buckets.
				dayIndex = (day / 7) * 7 + dayOfWeek.getValue() - 1;
				if (dailyEM[dayIndex] == null) {
					dailyEM[dayIndex] = new ExponentialMovingAverage(noOfPoints, noOfStds, 0, Period.DAILY, month + 1);
				} else {
					dailyEM[dayIndex].updateEMA(0, month + 1);
				}
				// Minute of day divided by the interval length. For example, 13:25 with 10 minute
				// steps gives (780 + 25) / 10 = 80.
				int interval = ((hour * 60) + minute) / aggregationInterval;
				if (intervalEM[interval] == null) {
					intervalEM[interval] = new ExponentialMovingAverage((2 * noOfPoints), noOfStds, 0, Period.INTERVAL,
							day + 1);  // interval window uses twice the number of points
				} else {
					intervalEM[interval].updateEMA(0, day + 1);
				}

				lastTimestamp = lastTimestamp + aggregationStep;
			}
			day = date.getDayOfMonth() - 1;
			hour = date.getHour();
			minute = date.getMinute();
			month = date.getMonthValue() - 1;
			dayOfWeek = date.getDayOfWeek();
			year = date.getYear();
			if (monthlyEM[month] == null) {
				monthlyEM[month] = new ExponentialMovingAverage(noOfPoints, noOfStds, Double.parseDouble(values[1]),
						Period.MONTHLY, year);
			} else {
				monthlyEM[month].updateEMA(Double.parseDouble(values[1]), year);
			}
			dayIndex = (day / 7) * 7 + dayOfWeek.getValue() - 1;
			if (dailyEM[dayIndex] == null) {
				dailyEM[dayIndex] = new ExponentialMovingAverage(noOfPoints, noOfStds, Double.parseDouble(values[1]),
						Period.DAILY, month + 1);
			} else {
				dailyEM[dayIndex].updateEMA(Double.parseDouble(values[1]), month + 1);
			}
			int interval = ((hour * 60) + minute) / aggregationInterval;
			if (intervalEM[interval] == null) {
				intervalEM[interval] = new ExponentialMovingAverage((2 * noOfPoints), noOfStds,
						Double.parseDouble(values[1]), Period.INTERVAL, day + 1);  // interval window uses twice the number of points
			} else {
				intervalEM[interval].updateEMA(Double.parseDouble(values[1]), day + 1);
			}
			// Pointing one step past the row means a next row exactly one step later triggers no
			// zero filling.
			lastTimestamp = currentTimestamp + aggregationStep;
		}
		// Buckets that never received a value keep EMA 0 and variance -1 as a marker, while their
		// aggregate and latest period stay at the array default of 0.
		for (int i = 0; i < monthlyEM.length; i++) {
			if (monthlyEM[i] != null) {
				monthlyEMA[i] = monthlyEM[i].getExpMovingAverage();
				monthlyVariance[i] = monthlyEM[i].getExpMovingVariance();
				monthlyAggregate[i] = monthlyEM[i].getAggregate();
				monthlyLatestPeriod[i] = monthlyEM[i].getLatestPeriod();
			} else {
				monthlyEMA[i] = 0;
				monthlyVariance[i] = -1;
			}
		}
		for (int i = 0; i < dailyEM.length; i++) {
			if (dailyEM[i] != null) {
				dailyEMA[i] = dailyEM[i].getExpMovingAverage();
				dailyVariance[i] = dailyEM[i].getExpMovingVariance();
				dailyAggregate[i] = dailyEM[i].getAggregate();
				dailyLatestPeriod[i] = dailyEM[i].getLatestPeriod();
			} else {
				dailyEMA[i] = 0;
				dailyVariance[i] = -1;
			}
		}
		for (int i = 0; i < intervalEM.length; i++) {
			if (intervalEM[i] != null) {
				intervalEMA[i] = intervalEM[i].getExpMovingAverage();
				intervalVariance[i] = intervalEM[i].getExpMovingVariance();
				intervalAggregate[i] = intervalEM[i].getAggregate();
				intervalLatestPeriod[i] = intervalEM[i].getLatestPeriod();
			} else {
				intervalEMA[i] = 0;
				intervalVariance[i] = -1;
			}
		}
		model.setMonthlyEMA(monthlyEMA);
		model.setMonthlyVariance(monthlyVariance);
		model.setMonthlyAggregate(monthlyAggregate);
		model.setMonthlyLatestPeriod(monthlyLatestPeriod);
		model.setDailyEMA(dailyEMA);
		model.setDailyVariance(dailyVariance);
		model.setDailyAggregate(dailyAggregate);
		model.setDailyLatestPeriod(dailyLatestPeriod);
		model.setIntervalEMA(intervalEMA);
		model.setIntervalVariance(intervalVariance);
		model.setIntervalAggregate(intervalAggregate);
		model.setIntervalLatestPeriod(intervalLatestPeriod);

		return model;
	}

	/**
	 * Applies one value to its month, day-slot and interval buckets. The getters return the
	 * model's own arrays, so the writes below change the model directly. It needs a model built by
	 * processTimestamps with the same aggregationInterval, otherwise the arrays are null or the
	 * interval index falls outside them.
	 */
	private static Map<Integer, Map<String, String>> processTimestamp(LocalDateTime date, double value,
																	  int aggregationInterval, int noOfPoints, int noOfStds, EMAModel model) {
		double[] monthlyEMA = model.getMonthlyEMA();
		double[] monthlyVariance = model.getMonthlyVariance();
		double[] monthlyAggregate = model.getMonthlyAggregate();
		int[] monthlyLatestPeriod = model.getMonthlyLatestPeriod();
		double[] dailyEMA = model.getDailyEMA();
		double[] dailyVariance = model.getDailyVariance();
		double[] dailyAggregate = model.getDailyAggregate();
		int[] dailyLatestPeriod = model.getDailyLatestPeriod();
		double[] intervalEMA = model.getIntervalEMA();
		double[] intervalVariance = model.getIntervalVariance();
		double[] intervalAggregate = model.getIntervalAggregate();
		int[] intervalLatestPeriod = model.getIntervalLatestPeriod();
		int month = -1;
		int day = -1;
		int hour = -1;
		int minute = -1;
		int dayIndex = -1;
		DayOfWeek dayOfWeek = null;

		day = date.getDayOfMonth() - 1;
		hour = date.getHour();
		minute = date.getMinute();
		month = date.getMonthValue() - 1;
		dayOfWeek = date.getDayOfWeek();
		// The rebuild must use the same window sizes as training, noOfPoints for month and day
		// buckets and 2 * noOfPoints for interval buckets, or the continued averages would follow
		// a different smoothing than the stored state.
		ExponentialMovingAverage monthlyEM = new ExponentialMovingAverage(noOfPoints, noOfStds, monthlyEMA[month],
				monthlyVariance[month], Period.MONTHLY, monthlyLatestPeriod[month], monthlyAggregate[month]);
		Map<String, String> monthlyAnomaly = monthlyEM.updateEMA(value, date.getYear());
		dayIndex = (day / 7) * 7 + dayOfWeek.getValue() - 1;
		ExponentialMovingAverage dailyEM = new ExponentialMovingAverage(noOfPoints, noOfStds, dailyEMA[dayIndex],
				dailyVariance[dayIndex], Period.DAILY, dailyLatestPeriod[dayIndex], dailyAggregate[dayIndex]);
		Map<String, String> dailyAnomaly = dailyEM.updateEMA(value, month + 1);
		int interval = ((hour * 60) + minute) / aggregationInterval;
		ExponentialMovingAverage intervalEM = new ExponentialMovingAverage((2 * noOfPoints), noOfStds, intervalEMA[interval],
				intervalVariance[interval], Period.INTERVAL, intervalLatestPeriod[interval], intervalAggregate[interval]);
		Map<String, String> intervalAnomaly = intervalEM.updateEMA(value, day + 1);
		// Copying all four values back is what persists the update, because the
		// ExponentialMovingAverage objects are discarded when this method returns.
		monthlyEMA[month] = monthlyEM.getExpMovingAverage();
		monthlyVariance[month] = monthlyEM.getExpMovingVariance();
		monthlyAggregate[month] = monthlyEM.getAggregate();
		monthlyLatestPeriod[month] = monthlyEM.getLatestPeriod();
		dailyEMA[dayIndex] = dailyEM.getExpMovingAverage();
		dailyVariance[dayIndex] = dailyEM.getExpMovingVariance();
		dailyAggregate[dayIndex] = dailyEM.getAggregate();
		dailyLatestPeriod[dayIndex] = dailyEM.getLatestPeriod();
		intervalEMA[interval] = intervalEM.getExpMovingAverage();
		intervalVariance[interval] = intervalEM.getExpMovingVariance();
		intervalAggregate[interval] = intervalEM.getAggregate();
		intervalLatestPeriod[interval] = intervalEM.getLatestPeriod();
		// Null means none of the three buckets reported an anomaly. Otherwise all three keys are
		// present (1 interval, 2 daily, 3 monthly), and the value for a bucket that did not report
		// one is null.
		Map<Integer, Map<String, String>> anomalies = null;
		if (monthlyAnomaly != null || dailyAnomaly != null || intervalAnomaly != null) {
			anomalies = new HashMap<Integer, Map<String, String>>();
			anomalies.put(1, intervalAnomaly);
			anomalies.put(2, dailyAnomaly);
			anomalies.put(3, monthlyAnomaly);
		}
		return anomalies;
	}

	/**
	 * Any periodType other than MONTHLY or DAILY, null included, reads the interval arrays, and
	 * period indexes that array directly. Example: average 50, variance 16 and noOfStds 3 give a
	 * threshold of 50 + 3 * 4 = 62. For an untouched bucket, a variance of -1 makes Math.sqrt
	 * return NaN, so the threshold is NaN.
	 */
	public Map<String, Double> getThreshold(EMAModel model, Period periodType, int period, int noOfStds) {
		double average = 0;
		double variance = 0;
		if (periodType == Period.MONTHLY) {
			average = model.getMonthlyEMA()[period];
			variance = model.getMonthlyVariance()[period];
		} else if (periodType == Period.DAILY) {
			average = model.getDailyEMA()[period];
			variance = model.getDailyVariance()[period];
		} else {
			average = model.getIntervalEMA()[period];
			variance = model.getIntervalVariance()[period];
		}
		Map<String, Double> map = new HashMap<String, Double>();
		map.put("AVERAGE", average);
		map.put("VARIANCE", variance);
		map.put("THRESHOLD", average + (noOfStds * Math.sqrt(variance)));

		return map;
	}

	/**
	 * Same selection and formula as getThreshold, applied to every bucket. AVERAGE and VARIANCE
	 * hold the model's own arrays rather than copies, so changing them changes the model, while
	 * THRESHOLD is a newly allocated array.
	 */
	public Map<String, double[]> getThresholds(EMAModel model, Period periodType, int noOfStds) {
		double[] average;
		double[] variance;
		if (periodType == Period.MONTHLY) {
			average = model.getMonthlyEMA();
			variance = model.getMonthlyVariance();
		} else if (periodType == Period.DAILY) {
			average = model.getDailyEMA();
			variance = model.getDailyVariance();
		} else {
			average = model.getIntervalEMA();
			variance = model.getIntervalVariance();
		}
		Map<String, double[]> map = new HashMap<String, double[]>();
		map.put("AVERAGE", average);
		map.put("VARIANCE", variance);
		double[] threshold = new double[average.length];
		for (int i = 0; i < threshold.length; i++) {
			threshold[i] = average[i] + (noOfStds * Math.sqrt(variance[i]));
		}
		map.put("THRESHOLD", threshold);

		return map;
	}

	/**
	 * With a pattern, the text is parsed as a local date-time and zoneId is ignored, so the
	 * pattern needs both date and time fields. Without a pattern, the text must be epoch
	 * milliseconds, converted into local time in zoneId. Bad input surfaces as
	 * DateTimeParseException or NumberFormatException.
	 */
	public static LocalDateTime getDate(String datePart, String timestampPattern, ZoneId zoneId) {
		DateTimeFormatter formatter = null;
		if (timestampPattern != null) {
			formatter = DateTimeFormatter.ofPattern(timestampPattern);
		}
		LocalDateTime date = null;
		if (formatter != null) {
			date = LocalDateTime.parse(datePart, formatter);
		} else {
			date = LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(datePart)), zoneId);
		}
		return date;
	}

}
