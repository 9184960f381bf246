/*
 * Stand-in for tech.okcredit.layout_inflator.OkLayoutInflater, which no registry serves: inflates a
 * layout off the main thread (androidx AsyncLayoutInflater) and hands the view to the callback on the
 * main thread while the fragment is still added. The library's callback is a Kotlin suspend lambda;
 * this stand-in runs it at once and passes no continuation.
 */
package tech.okcredit.layout_inflator;

import android.view.View;
import android.view.ViewGroup;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.fragment.app.Fragment;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

public class OkLayoutInflater {

	private final Fragment fragment;

	public OkLayoutInflater(Fragment fragment) {
		this.fragment = fragment;
	}

	public void inflate(int resId, ViewGroup parent, final Function2<View, Continuation<? super Unit>, Object> callback) {
		new AsyncLayoutInflater(fragment.requireContext()).inflate(resId, parent, new AsyncLayoutInflater.OnInflateFinishedListener() {
			@Override
			public void onInflateFinished(View view, int resid, ViewGroup parent) {
				if (fragment.isAdded()) {
					callback.invoke(view, null);
				}
			}
		});
	}
}
