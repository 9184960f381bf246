/*
 * Builds rows for a chooser list, each showing an item's icon and a single-line label. getView
 * inflates a new row on every call without using convertView. It sets the row height from
 * Util.pxFromDp for 50 and fills the row from the PickImageItem at that position.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.mobile.bizo.common.Util;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.List;

public class TattooChooserAdapter extends ArrayAdapter<PickImageItem>{

	public TattooChooserAdapter(Context context, List<PickImageItem> objects) {
		super(context, 0, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with the parent but without attaching gives the row layout params from the
        // parent, which the height change below depends on.
        View view = inflater.inflate(R.layout.create_tattoo_chooser_item, parent, false);
		ImageView icon = (ImageView) view.findViewById(R.id.createTattooChooserItem_icon);
		TextFitTextView text = (TextFitTextView)view.findViewById(R.id.createTattooChooserItem_name);
		
		PickImageItem item = getItem(position);
		
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if(params != null) {
			params.height = (int)Util.pxFromDp(getContext(), 50);
			view.setLayoutParams(params);
		}
		
		icon.setImageDrawable(item.getIcon());
		text.setMaxLines(1);
		text.setFitOnlyHeight(true);
		text.setText(item.getLabel());
		return view;
	}
}
