/*
 * Shows crop types as fixed-size selectable tiles in a RecyclerView and reports taps to an
 * optional listener. Each bind sets the label, a state-dependent dark tint and the tile size. It
 * marks the tile activated when its position equals selectedPosition. A tap notifies the listener,
 * moves selectedPosition and rebinds the previously selected tile so only one tile stays
 * highlighted.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class CropTypeAdapter extends RecyclerView.Adapter<CropTypeAdapter.CropViewHolder> {

	protected Context context;
	protected List<CropType> crops;
	/**
	 * Tile size in pixels: x is the width and y the height; the text size is also derived from y.
	 */
	protected Point size;
	/**
	 * Position of the highlighted tile, read by every bind and updated on each click.
	 */
	protected int selectedPosition;
	protected OnCropSelectedListener listener;
	
	public CropTypeAdapter(Context context, List<CropType> crops, Point size, int selectedPosition) {
		super();
		this.context = context;
		this.crops = crops;
		this.size = size;
		this.selectedPosition = selectedPosition;
	}

	@Override
	public void onBindViewHolder(final CropViewHolder holder, final int position) {
		final CropType cropType = crops.get(position);
		
		holder.nameView.setMaxLines(1);
		// Text height is 30% of the tile height, e.g. 30 px on a 100 px tile.
		holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size.y * 0.3f);
		holder.nameView.setText(cropType.getName(context));
		holder.nameView.setBackgroundColor(Color.WHITE);
		
		StateListDrawable tintDrawable = new StateListDrawable();
		// StateListDrawable uses the first state set that matches, so an activated tile keeps the
		// darker 96-alpha tint even while pressed. The empty set, added last, covers every other
		// state.
		tintDrawable.addState(new int[] { android.R.attr.state_activated }, new ColorDrawable(Color.argb(96, 0, 0, 0)));
		tintDrawable.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.argb(64, 0, 0, 0)));
		tintDrawable.addState(new int[] {  }, new ColorDrawable(Color.TRANSPARENT));
		holder.tintView.setBackground(tintDrawable);

		ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
		// Sizing is skipped when the item view has no layout params yet.
		if(params != null) {
			params.width = size.x;
			params.height = size.y;
			holder.itemView.setLayoutParams(params);
		}

		holder.itemView.setActivated(selectedPosition == position);
		
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) {
					// The listener is called before the highlight moves to the tapped tile.
					listener.onCropSelected(cropType, position);
				}
				
				int previousSelectedPosition = selectedPosition;
				selectedPosition = position;
				// Rebinding the old position clears its activated state; the tapped tile is
				// activated directly, without a rebind.
				notifyItemChanged(previousSelectedPosition);
				
				holder.itemView.setActivated(true);
			}
		});
	}
	
	@Override
	public CropViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(R.layout.simple_crop_item, parent, false);

		CropViewHolder viewHolder = new CropViewHolder(view);
		return viewHolder;
	}
	
	public void setOnCropSelectedListener(OnCropSelectedListener listener) {
		this.listener = listener;
	}
	
	@Override
	public int getItemCount() {
		return crops.size();
	}

	/**
	 * Holds the three views looked up from simple_crop_item, so binds avoid repeated findViewById
	 * calls.
	 */
	public static class CropViewHolder extends RecyclerView.ViewHolder {
		protected final ViewGroup container;
		protected final TextView nameView;
		protected final View tintView;
		
		public CropViewHolder(View itemView) {
			super(itemView);
			
			container = (ViewGroup)itemView.findViewById(R.id.crop_item_container);
			nameView = (TextView)itemView.findViewById(R.id.crop_item_name);
			tintView = itemView.findViewById(R.id.crop_item_tint);
		}
	}
	
	public interface OnCropSelectedListener {
		public void onCropSelected(CropType crop, int position);
	}
}
