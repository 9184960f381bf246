/*
 * Maps a progress bar position to a float and back along two linear segments that meet at the
 * bar's midpoint.
 */
package com.mobile.bizo.common;

/**
 * Two linear pieces: the first half of the progress runs from minValue to middleValue, the
 * second half from middleValue to maxValue, so the middle of the bar is the middle value.
 */
public class LinearProgressFloatConverter implements IProgressValueConverter<Float> {

	protected float minValue;
	protected float middleValue;
	protected float maxValue;

	public LinearProgressFloatConverter(float minValue, float middleValue, float maxValue) {
		this.minValue = minValue;
		this.middleValue = middleValue;
		this.maxValue = maxValue;
	}

	public void setMinValue(float minValue) {
		this.minValue = minValue;
	}

	public void setMiddleValue(float middleValue) {
		this.middleValue = middleValue;
	}

	public void setMaxValue(float maxValue) {
		this.maxValue = maxValue;
	}

	@Override
	public Float progressToValue(int progress, int max) {
		// Example: min 0, middle 1, max 5, bar max 100: half is 50, so progress 25 gives 0 + 1 *
		// 25 / 50 = 0.5 and progress 75 gives 1 + 4 * 25 / 50 = 3.
		float half = max / 2f;
		if (progress <= half) {
			return minValue + (middleValue - minValue) * progress / half;
		}
		return middleValue + (maxValue - middleValue) * (progress - half) / (max - half);
	}

	@Override
	public int valueToProgress(Float value, int max) {
		float half = max / 2f;
		float progress;
		if (value <= middleValue) {
			// A segment whose ends are equal maps to the midpoint, which avoids dividing by zero.
			progress = middleValue == minValue ? half : half * (value - minValue) / (middleValue - minValue);
		} else {
			progress = maxValue == middleValue ? half : half + (max - half) * (value - middleValue) / (maxValue - middleValue);
		}
		// The clamp keeps values outside minValue..maxValue within 0..max.
		return Math.max(0, Math.min(max, Math.round(progress)));
	}
}
