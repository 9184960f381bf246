/*
 * Supplies list rows for crop types, each a single-line auto-fitting label whose row height is
 * tied to the list width. getView inflates a row only when no recycled view is given, and keeps
 * the label in a holder stored as the view's tag. Every call then resizes the row and fits the
 * text with the shared TextFitHelper.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.List;

class CropRowAdapter extends ArrayAdapter<CropType> {
    private LayoutInflater inflater;
    private int layoutResId;
    /**
     * Shared helper that adjusts each label's text after it is set.
     */
    private TextFitHelper fitter;

    public CropRowAdapter(Context context, TextFitHelper fitter, List<CropType> usualCrops) {
        this(context, R.layout.crops_row, fitter, usualCrops);
    }

    private CropRowAdapter(Context context, int layoutResId, TextFitHelper fitter, List<CropType> usualCrops) {
        super(context, layoutResId, usualCrops);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResId = layoutResId;
        this.fitter = fitter;
    }

    private static class CropRowHolder {
    	public final TextFitTextView nameView;
    	
    	public CropRowHolder(TextFitTextView nameView) {
    		this.nameView = nameView;
    	}
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	TextFitTextView nameView;
        
        if (convertView == null) {
        	convertView = inflater.inflate(layoutResId, parent, false);
        	nameView = (TextFitTextView)convertView.findViewById(R.id.crop_name);
        	
        	CropRowHolder holder = new CropRowHolder(nameView);
        	convertView.setTag(holder);
        } else {
        	// Recycled views come from this adapter's own inflation, so their tag is a
        	// CropRowHolder.
        	nameView = ((CropRowHolder)convertView.getTag()).nameView;
        }

        CropType crop = getItem(position);
        
        // Row height is half the parent's width: a 720 px wide list gives 360 px rows. Before
        // layout the width is 0, which gives zero-height rows.
        int rootWidth = parent.getWidth();
        
        ViewGroup.LayoutParams params = convertView.getLayoutParams();
        params.height = (int)(rootWidth * 0.5f);
        convertView.setLayoutParams(params);
        
        nameView.setMaxLines(1);
        nameView.setText(crop.getName(getContext()));
        // Fitting runs after setText because it works on the text the view currently holds.
        fitter.fit(nameView);
        
        return convertView;
    }
}
