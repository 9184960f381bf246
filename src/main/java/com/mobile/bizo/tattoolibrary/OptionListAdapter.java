/*
 * Adapts OptionElements for a ListView. A separator entry becomes a 1 dp gray line, and any other
 * entry becomes an options_row with its icon and its name fitted by TextFitHelper. The two kinds
 * use separate view types, so a recycled view is always of the right kind.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.List;

/**
 * Rows of the options drawer: icon and name, or a thin line for separators. Highlighted options
 * are drawn activated.
 */
public class OptionListAdapter extends ArrayAdapter<OptionElement> {
	private LayoutInflater inflater;
	private TextFitHelper textFitter;

	public OptionListAdapter(Context context, TextFitHelper textFitter, List<OptionElement> options) {
		super(context, R.layout.options_row, options);
		inflater = LayoutInflater.from(context);
		this.textFitter = textFitter; }

	/**
	 * Two types keep separator views from being recycled into normal rows; getItemViewType must
	 * stay within 0..1.
	 */
	@Override public int getViewTypeCount() { return 2; }
	@Override public int getItemViewType(int position) { return isSeparator(getItem(position)) ? 1 : 0; }
	private static boolean isSeparator(OptionElement option) { return option.layoutType == OptionElement.LayoutType.SEPARATOR; }

	@Override public View getView(int position, View convertView, ViewGroup parent) {
		OptionElement option = getItem(position);
		if (isSeparator(option)) {
			if (convertView == null) {
				convertView = new View(getContext());
				// 1 dp is converted to pixels, for example 2 px at density 2.
				convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getContext().getResources().getDisplayMetrics())));
				convertView.setBackgroundColor(Color.GRAY); }
			return convertView; }
		if (convertView == null) convertView = inflater.inflate(R.layout.options_row, parent, false);
		TextFitTextView nameView = (TextFitTextView) convertView.findViewById(R.id.option_name);
		((ImageView) convertView.findViewById(R.id.option_icon)).setImageResource(option.iconResId);
		// One line is forced before fitting, so the fitter shrinks the text instead of wrapping
		// it.
		nameView.setMaxLines(1);
		nameView.setText(option.nameResId);
		textFitter.fit(nameView);
		// Set on every bind because rows are reused, so a highlight never carries over to another
		// option.
		convertView.setActivated(option.highlighted);
		return convertView; }
}
