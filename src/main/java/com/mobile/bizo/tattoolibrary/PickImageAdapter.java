package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mobile.bizo.common.Util;

import java.util.List;

/**
 * The pick-image dialog's rows: each app's icon beside its name.
 */
public class PickImageAdapter extends ArrayAdapter<PickImageItem> {

	private static final float ICON_SIZE_DP = 32;
	private static final float ICON_PADDING_DP = 12;

	public PickImageAdapter(Context context, List<PickImageItem> items) {
		super(context, android.R.layout.select_dialog_item, android.R.id.text1, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		TextView textView = (TextView) view.findViewById(android.R.id.text1);
		PickImageItem item = getItem(position);
		textView.setText(item.getLabel());

		Drawable icon = item.getIcon();
		if (icon != null) {
			int size = (int) Util.pxFromDp(getContext(), ICON_SIZE_DP);
			icon.setBounds(0, 0, size, size);
		}
		textView.setCompoundDrawables(icon, null, null, null);
		textView.setCompoundDrawablePadding((int) Util.pxFromDp(getContext(), ICON_PADDING_DP));
		return view;
	}
}
