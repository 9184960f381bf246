/*
 * Both conversions take max, so one converter serves seek bars of any length.
 */
package com.mobile.bizo.common;

/**
 * Maps a seek bar's progress (0..max) to a value and back.
 */
public interface IProgressValueConverter<T> {

	T progressToValue(int progress, int max);

	int valueToProgress(T value, int max);
}
