/*
 * Shows a filtered subset of the editor's options as fixed-size tiles with the selected one
 * activated. allOptions keeps every option, while options holds what the current OptionFilter
 * accepts. The selection is tracked by object, not by position, so it survives filtering. Tapping
 * asks the OptionSelectListener whether to select, and restoring matches an option by its type.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The simple editor's row of options. An option filter decides which of them are shown, and the
 * select listener decides whether a tapped option stays selected.
 */
public class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.OptionViewHolder> {

	protected Context context;
	protected List<OptionElement> allOptions;
	/**
	 * A separate copy, so filtering never changes the list the caller passed in.
	 */
	protected List<OptionElement> options;
	protected Point size;
	protected OptionElement selectedOption;
	protected OptionSelectListener listener;

	public OptionAdapter(Context context, ArrayList<OptionElement> options, Point size, int selectedPosition) {
		this.context = context;
		this.allOptions = options;
		this.options = new ArrayList<OptionElement>(options);
		this.size = size;
		// selectedPosition indexes the full list, and a negative value means nothing is selected.
		this.selectedOption = selectedPosition >= 0 ? options.get(selectedPosition) : null; }

	/**
	 * Shows only the options the filter accepts. A selected option that is no longer shown is
	 * unselected.
	 */
	public void setOptionFilter(OptionsDrawer.OptionFilter filter) {
		options.clear();
		for (OptionElement option : allOptions) if (filter.accepts(option)) options.add(option);
		// A null selection stays null, because the shown list holds no null.
		if (!options.contains(selectedOption)) selectedOption = null;
		notifyDataSetChanged(); }

	/**
	 * null clears the selection. An option restored from saved state is matched by its type.
	 */
	public void selectOption(OptionElement option) {
		selectedOption = null;
		// The adapter's own instance is kept, so the identity check in onBindViewHolder works for
		// an option restored from saved state. If types repeat, the last match wins.
		if (option != null) for (OptionElement o : allOptions) if (o.type == option.type) selectedOption = o;
		notifyDataSetChanged(); }

	public OptionElement getSelectedOption() { return selectedOption; }

	public void setOptionSelectListener(OptionSelectListener listener) { this.listener = listener; }

	@Override public void onBindViewHolder(final OptionViewHolder holder, final int position) {
		final OptionElement option = options.get(position);
		holder.iconView.setImageResource(option.iconResId);
		// The label height is 15% of the tile height.
		holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size.y * 0.15f);
		holder.nameView.setText(option.nameResId);
		ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
		if (params != null) { params.width = size.x; params.height = size.y; holder.itemView.setLayoutParams(params); }
		// The comparison is by identity, which is why selectOption swaps in the adapter's own
		// instance.
		holder.itemView.setActivated(option == selectedOption);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// With no listener every tap selects. A veto leaves the current selection as it
				// is. The whole list is rebound so the old tile loses its activated state.
				if (listener == null || listener.shouldSelect(option, position)) { selectedOption = option; notifyDataSetChanged(); } } }); }

	@Override public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new OptionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_option_item, parent, false)); }

	@Override public int getItemCount() { return options.size(); }

	public static class OptionViewHolder extends RecyclerView.ViewHolder {
		protected final ImageView iconView;
		protected final TextView nameView;

		public OptionViewHolder(View itemView) {
			super(itemView);
			iconView = (ImageView) itemView.findViewById(R.id.simple_item_icon);
			nameView = (TextView) itemView.findViewById(R.id.simple_item_name); } }

	public interface OptionSelectListener {
		public boolean shouldSelect(OptionElement option, int position); }
}
