/*
 * Supplies list rows for an array of EffectFilter items. Each row shows the filter's name resource
 * in a TextFitTextView, and a shared TextFitHelper fits the text to the view. Rows are inflated
 * once and then reused through a ViewHolder stored as the view's tag. Each row's height is set
 * from the parent's current width.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

public class FilterRowAdapter extends ArrayAdapter<EffectFilter> {
	private LayoutInflater inflater;
	private int layoutResId;

	private TextFitHelper textFitter;

	public FilterRowAdapter(Context context, TextFitHelper textFitter, EffectFilter[] filters) {
		this(context, R.layout.filters_row, textFitter, filters);
	}
	
	/**
	 * The same layout id goes to ArrayAdapter and is also kept for the inflation that getView does
	 * itself.
	 */
	private FilterRowAdapter(Context context, int layoutId, TextFitHelper textFitter, EffectFilter[] filters) {
		super(context, layoutId, filters);
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutResId = layoutId;
		
		this.textFitter = textFitter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final TextFitTextView nameView;

		// Cache helpers code
		if (convertView == null) {
			convertView = inflater.inflate(layoutResId, parent, false);
			
			nameView = (TextFitTextView) convertView.findViewById(R.id.filter_name);
			
			convertView.setTag(new ViewHolder(nameView));
		} else {
			// A recycled row always carries the holder set when it was inflated, so findViewById
			// runs only once per row view.
			nameView = ((ViewHolder) convertView.getTag()).nameView;
		}

		EffectFilter filter = getItem(position);

		int parentW = parent.getWidth();
		ViewGroup.LayoutParams lParams = convertView.getLayoutParams();
		// Row height is half the parent width, so a 720 px wide list gives 360 px rows. Before the
		// parent is laid out its width is 0, and the row height is 0 too.
		lParams.height = (int) (parentW * 0.5f);
		convertView.setLayoutParams(lParams);
		
		nameView.setMaxLines(2);
		nameView.setText(filter.nameResId);
		// Fitting runs after the line limit and the text for this position are set, so a recycled
		// view is refitted for its new name.
		textFitter.fit(nameView);

		return convertView;
	}

	private static class ViewHolder {
		public final TextFitTextView nameView;

		public ViewHolder(TextFitTextView nameView) {
			this.nameView = nameView;
		}
	}
}
