/*
 * Shows image layers in a list, with one row per BitmapEntry giving the layer's name and
 * thumbnail. Each row is inflated once, and its child views are cached in a ViewHolder stored as
 * the row's tag. Every name view is passed to the shared TextFitHelper, which sizes the text
 * across rows.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.List;

public class LayerListAdapter extends ArrayAdapter<BitmapEntry> {

    /**
     * Holds a row's child views so a reused row skips findViewById; it is kept as the row view's
     * tag.
     */
    private static class ViewHolder {
        public final TextFitTextView nameView;
        public final ImageView thumbView;

        public ViewHolder(TextFitTextView nameView, ImageView thumbView) {
            super();
            this.nameView = nameView;
            this.thumbView = thumbView;
        }
    }

    // Cache the inflater
    private LayoutInflater inflater;
    
    private int rowLayoutRes;
    private TextFitHelper itemStyler;
    
    private int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
    }

    
    /**
     * Public entry point, which always uses the layers_row layout.
     */
    public LayerListAdapter(Context context, TextFitHelper itemStyler, List<BitmapEntry> options) {
        this(context, R.layout.layers_row, itemStyler, options);
    }
    
    private LayerListAdapter(Context context, int rowLayoutRes, TextFitHelper itemStyler, List<BitmapEntry> options) {
        super(context, rowLayoutRes, options);
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.rowLayoutRes = rowLayoutRes;
        this.itemStyler = itemStyler;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = convertView;
        TextFitTextView nameView;
        ImageView thumbView;

        // Check if an existing view is being reused, otherwise inflate the view
        if (result == null) {
            result = inflater.inflate(rowLayoutRes, parent, false);
            
            nameView = (TextFitTextView)result.findViewById(R.id.layer_name);
            thumbView = (ImageView)result.findViewById(R.id.layer_thumb);

            result.setTag(new ViewHolder(nameView, thumbView));
        } else {
            // A recycled row always has a ViewHolder tag, because every inflated row gets one
            // above.
            ViewHolder holder = (ViewHolder) result.getTag();
            nameView = holder.nameView;
            thumbView = holder.thumbView;
        }

        BitmapEntry e = getItem(position);

        int parentWidth = parent.getWidth();
        
        // Row height is 80% of the list's current width; for example, a 500 px wide list gives
        // rows 400 px tall. If the list has not been measured yet, its width is 0 and so is the
        // row height.
        int layoutHeight = (int)(parentWidth * 0.8f);

        // Inflating with the parent but without attaching gives the row layout params, which are
        // changed here rather than replaced.
        ViewGroup.LayoutParams lp = result.getLayoutParams();
        lp.height = layoutHeight;
        result.setLayoutParams(lp);

        nameView.setMaxLines(1);
        nameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        nameView.setText(e.name);
        // Registers the name view with the shared styler, so its text size is fitted together with
        // the other rows.
        itemStyler.addView(nameView);
        
        thumbView.setImageBitmap(e.bitmap);
        // Entries with an index get the framed layer background; others are set to transparent, so
        // that a recycled row does not keep the previous entry's background.
        if(e.hasIndex) {
            thumbView.setBackgroundResource(R.drawable.layer_element_image_bg); 
        } else {
            thumbView.setBackgroundColor(Color.TRANSPARENT);
        }

        return result;
    }
}
