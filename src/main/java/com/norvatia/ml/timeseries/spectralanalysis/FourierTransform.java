package com.norvatia.ml.timeseries.spectralanalysis;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

/**
 * Spectrum of a series, zero-padded to a power of two, used to find its dominant season.
 */
public class FourierTransform {

	private final double[] series;

	public FourierTransform(double[] series) {
		this.series = series;
	}

	/**
	 * Period, in points, of the strongest non-zero frequency. The peak bin is refined by a
	 * parabola through its neighbours, since padding rarely puts the true frequency on a bin. A
	 * series with no peak gives its own length.
	 */
	public int getFundamentalFrequency() {
		int size = series.length;
		int paddedSize = Integer.highestOneBit(Math.max(size, 1));
		if (paddedSize < size) {
			paddedSize <<= 1;
		}
		double mean = 0;
		for (double eachValue : series) {
			mean += eachValue / size;
		}
		double[] padded = new double[paddedSize];
		for (int index = 0; index < size; index++) {
			padded[index] = series[index] - mean;
		}
		Complex[] spectrum = new FastFourierTransformer(DftNormalization.STANDARD).transform(padded,
				TransformType.FORWARD);

		int peak = 0;
		double peakMagnitude = 0;
		for (int bin = 1; bin <= paddedSize / 2; bin++) {
			if (spectrum[bin].abs() > peakMagnitude) {
				peakMagnitude = spectrum[bin].abs();
				peak = bin;
			}
		}
		if (peak == 0) {
			return size;
		}
		double frequency = peak;
		if (peak < paddedSize / 2) {
			double before = spectrum[peak - 1].abs();
			double after = spectrum[peak + 1].abs();
			double curvature = before - 2 * peakMagnitude + after;
			if (curvature != 0) {
				frequency += 0.5 * (before - after) / curvature;
			}
		}
		return (int) Math.round(paddedSize / frequency);
	}
}
