/*
 * Binds each EffectFilter to a simple_option_item tile of the fixed size, showing its icon and
 * name. Only the item at selectedPosition is drawn activated. A tap first tells the
 * FilterSelectListener, then moves selectedPosition. It rebinds the old item to drop its tint and
 * activates the tapped view directly.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * The simple editor's row of photo filters, each with its icon and name. The selected one is
 * tinted.
 */
public class FilterListAdapter extends RecyclerView.Adapter<FilterListAdapter.FilterViewHolder> {

	protected Context context;
	protected List<EffectFilter> filters;
	protected Point size;
	/**
	 * Index into filters of the activated tile. Only taps change it after construction.
	 */
	protected int selectedPosition;
	protected FilterSelectListener listener;

	public FilterListAdapter(Context context, List<EffectFilter> filters, Point size, int selectedPosition) {
		this.context = context;
		this.filters = filters;
		this.size = size;
		this.selectedPosition = selectedPosition; }

	@Override public void onBindViewHolder(final FilterViewHolder holder, final int position) {
		final EffectFilter filter = filters.get(position);
		holder.iconView.setImageResource(filter.iconResId);
		// The label height is 15% of the tile height; for example, a 120 px tall tile gets 18 px
		// text.
		holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size.y * 0.15f);
		holder.nameView.setText(filter.nameResId);
		// A new drawable is built on every bind. The first matching state wins, so activated
		// (alpha 96) beats pressed (alpha 64), and the empty state set must come last as the
		// transparent fallback.
		StateListDrawable tintDrawable = new StateListDrawable();
		tintDrawable.addState(new int[] { android.R.attr.state_activated }, new ColorDrawable(Color.argb(96, 0, 0, 0)));
		tintDrawable.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.argb(64, 0, 0, 0)));
		tintDrawable.addState(new int[] { }, new ColorDrawable(Color.TRANSPARENT));
		holder.tintView.setBackground(tintDrawable);
		ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
		// Sizing is skipped when the item view has no layout params.
		if (params != null) { params.width = size.x; params.height = size.y; holder.itemView.setLayoutParams(params); }
		// Set on every bind, because a recycled holder may still carry the activated state of an
		// earlier position.
		holder.itemView.setActivated(selectedPosition == position);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// The listener runs before selectedPosition changes, so the adapter still holds
				// the old selection during the callback.
				if (listener != null) listener.onFilterSelected(filter, position);
				int previousSelectedPosition = selectedPosition;
				selectedPosition = position;
				// Only the previous item is rebound. The tapped one is activated in place, and a
				// tap on the already selected tile just rebinds it.
				notifyItemChanged(previousSelectedPosition);
				holder.itemView.setActivated(true); } }); }

	@Override public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new FilterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_option_item, parent, false)); }

	public void setFilterSelectListener(FilterSelectListener listener) { this.listener = listener; }

	@Override public int getItemCount() { return filters.size(); }

	public static class FilterViewHolder extends RecyclerView.ViewHolder {
		protected final ImageView iconView;
		protected final TextView nameView;
		protected final View tintView;

		public FilterViewHolder(View itemView) {
			super(itemView);
			iconView = (ImageView) itemView.findViewById(R.id.simple_item_icon);
			nameView = (TextView) itemView.findViewById(R.id.simple_item_name);
			tintView = itemView.findViewById(R.id.simple_item_tint); } }

	public interface FilterSelectListener {
		public void onFilterSelected(EffectFilter filter, int position); }
}
