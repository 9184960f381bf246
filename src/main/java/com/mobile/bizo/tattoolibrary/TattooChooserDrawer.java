/*
 * Sets up a side drawer listing tattoo categories. The constructor finds the drawer panel and its
 * list, sizes the panel from the screen size, fills an adapter and reports taps to an
 * OnTattooSelectedListener. Each row is half as tall as the list is wide and shows the category's
 * bitmap and localized name. open, close and isOpen all act on the same panel inside the given
 * DrawerLayout.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.List;

public class TattooChooserDrawer {

    /**
     * Width-to-height ratio of a list row, used both for row heights and for the drawer width
     * calculation.
     */
    protected static final float defaultScale = 2f;

    protected final DrawerLayout drawer;

    protected ListView listView;

    protected ViewGroup drawerView;

    protected TattooAdapter adapter;

    protected List<TattooCategory> tattoos;

    protected OnTattooSelectedListener listener;

    public TattooChooserDrawer(Context context, DrawerLayout drawer, List<TattooCategory> categories, final OnTattooSelectedListener listener) {
        this.drawer = drawer;
        this.tattoos = categories;
        this.listener = listener;
        drawerView = (ViewGroup) drawer.findViewById(R.id.tattooChooser_drawer);
        listView = (ListView) drawer.findViewById(R.id.tattooChooser_drawerList);

        // Sizing happens only here, so the drawer width does not follow later changes in screen
        // size.
        resizeDrawer(context);

        adapter = new TattooAdapter(context);
        adapter.setItems(categories);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                // getItem reads the adapter's own list, so the position maps into the categories
                // last passed to setItems.
                TattooCategory source = adapter.getItem(position);

                if (listener != null) {
                    listener.onTattooSelected(TattooChooserDrawer.this, source);
                }
            }
        });
    }

    private void resizeDrawer(Context context) {
        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) drawerView.getLayoutParams();
        // Starts at 40% of the screen width before the height check below.
        params.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.4f);

        {
            // The drawer never gets narrower than half of its initial width
            int minWidth = (int) (params.width * 0.5F);

            float usefulScreenHeight = context.getResources().getDisplayMetrics().heightPixels;

            // Caps the scale at 1, so the height check can only narrow the drawer, never widen it.
            float minValue = 1f;

            // Items are half as tall as the drawer is wide; narrow the drawer so that 8.5 of them fit the screen height
            float maxHeight = params.width / defaultScale;
            float adjustValue = (usefulScreenHeight / maxHeight) / 8.5f;
            float adjustScale = Math.min(minValue, adjustValue);

            int maxItemWidth = (int) (params.width * adjustScale);

            // Example: on a 1080 x 1920 screen the width is 432 and rows are 216 high, and (1920 /
            // 216) / 8.5 ≈ 1.05, so the scale stays 1 and the width stays 432. On a 1920 x 1080
            // screen the width is 768, and (1080 / 384) / 8.5 ≈ 0.33 gives 254, below the 384
            // minimum, so the width becomes 384.
            params.width = Math.max(minWidth, maxItemWidth);
        }

        drawerView.setLayoutParams(params);
    }

    public interface OnTattooSelectedListener {

        void onTattooSelected(TattooChooserDrawer drawer, TattooCategory source);

    }

    public void close() {
        drawer.closeDrawer(drawerView);
    }

    public boolean isOpen() {
        return drawer.isDrawerOpen(drawerView);
    }

    public void open() {
        drawer.openDrawer(drawerView);
    }

    /**
     * The categories are copied into the adapter, so later changes to the passed list are not
     * shown until this is called again.
     */
    public void setTattoos(List<TattooCategory> tattoos) {
        if (adapter != null) {
            adapter.setItems(tattoos);
        }
    }

    private static class TattooAdapter extends ArrayAdapter<TattooCategory> {

        /**
         * The adapter keeps categories in this list rather than in ArrayAdapter's own storage,
         * which is why getItem and getCount are overridden.
         */
        private List<TattooCategory> items = new ArrayList<TattooCategory>();

        private LayoutInflater inflater;

        private int layoutResId;

        public TattooAdapter(Context context) {
            this(context, R.layout.tattoo_chooser_drawer_item);
        }

        private TattooAdapter(Context context, int resource) {
            super(context, resource);
            inflater = LayoutInflater.from(context);
            layoutResId = resource;
        }

        @Override
        public TattooCategory getItem(int position) {
            return items.get(position);
        }

        public void setItems(List<TattooCategory> source) {
            items.clear();
            // Copies the references, so the caller's list can change afterwards without affecting
            // the rows. A null source throws NullPointerException at addAll.
            items.addAll(source);

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TattooCategory source = getItem(position);

            TextView label;
            ImageView icon;

            // Inflates a row only when no recycled view is offered, and keeps its two child views
            // in a ViewHolder tag so that recycled rows skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(layoutResId, parent, false);

                icon = (ImageView) convertView.findViewById(R.id.tattooChooserDrawerItem_icon);
                label = (TextView) convertView.findViewById(R.id.tattooChooserDrawerItem_label);

                ViewHolder viewHolder = new ViewHolder(icon, label);

                convertView.setTag(viewHolder);
            } else {
                ViewHolder viewHolder = (ViewHolder) convertView.getTag();

                icon = viewHolder.icon;
                label = viewHolder.label;
            }


            int itemWidth = parent.getWidth();
            ViewGroup.LayoutParams params = convertView.getLayoutParams();
            // The height is recomputed on each bind from the current list width; for example, a
            // 432 px wide list gives 216 px rows.
            params.height = (int) (itemWidth / defaultScale);

            convertView.setLayoutParams(params);

            icon.setImageBitmap(source.loadBitmap(getContext()));

            label.setText(source.getLocalizedName(getContext()));
            label.setMaxLines(2);

            // The text size is 17% of the row height in pixels, about 36.7 px for a 216 px row.
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, params.height * 0.17f);

            return convertView;
        }

        private static class ViewHolder {

            public final ImageView icon;

            public final TextView label;

            public ViewHolder(ImageView icon, TextView label) {
                this.icon = icon;
                this.label = label;
            }
        }

    }

}
