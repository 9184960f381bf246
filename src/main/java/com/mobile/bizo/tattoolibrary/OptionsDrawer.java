/*
 * Builds the left navigation drawer listing editing options. A fixed catalog of OptionElement
 * constants, whose array order is the display order, is copied into a mutable list that the
 * OptionListAdapter shows. Filtering clears and refills that same list in place, then tells the
 * adapter the data changed, so the adapter and drawer always share one list instance. open() and
 * close() slide the drawer containing the list.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.mobile.bizo.tattoolibrary.OptionElement.LayoutType;
import com.mobile.bizo.tattoolibrary.OptionElement.OptionType;
import com.mobile.bizo.tattoolibrary.OptionElement.SupportedLayers;
import com.mobile.bizo.widget.TextFitHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("deprecation")
public class OptionsDrawer {
    
    /**
     * Predicate used by applyFilter to decide which catalog options stay visible.
     */
    public interface OptionFilter {
        public boolean accepts(OptionElement o);
    }
    
    // Regular options
    public static final OptionElement LAYERS = new OptionElement(R.string.option_layers, 
            R.drawable.option_layers, OptionType.LAYERS, SupportedLayers.BOTH, LayoutType.UPPER_ROW); 
    public static final OptionElement ADD_TATTOO = new OptionElement(R.string.option_add_tattoo, 
            R.drawable.option_add_tattoo, OptionType.ADD_TATTOO, SupportedLayers.BOTH, LayoutType.UPPER_ROW);
    public static final OptionElement OPACITY = new OptionElement(R.string.option_opacity, 
            R.drawable.option_opacity, OptionType.OPACITY, SupportedLayers.TATTOO, LayoutType.UPPER_ROW);
    public static final OptionElement HEIGHT = new OptionElement(R.string.option_height, 
            R.drawable.option_height, OptionType.HEIGHT, SupportedLayers.TATTOO, LayoutType.UPPER_ROW);
    public static final OptionElement WIDTH = new OptionElement(R.string.option_width, 
            R.drawable.option_width, OptionType.WIDTH, SupportedLayers.TATTOO, LayoutType.UPPER_ROW);
    public static final OptionElement FLIP_HORIZONTAL = new OptionElement(R.string.option_flip_horizontal, 
            R.drawable.option_flip_horizontal, OptionType.FLIP_HORIZONTAL, SupportedLayers.TATTOO, LayoutType.UPPER_ROW);
    public static final OptionElement FLIP_VERTICAL = new OptionElement(R.string.option_flip_vertical, 
            R.drawable.option_flip_vertical, OptionType.FLIP_VERTICAL, SupportedLayers.TATTOO, LayoutType.UPPER_ROW);
    public static final OptionElement COLOR = new OptionElement(R.string.option_color, 
            R.drawable.option_color, OptionType.COLOR, SupportedLayers.TATTOO, LayoutType.UPPER_ROW);
    public static final OptionElement BLUR = new OptionElement(R.string.option_blur, 
            R.drawable.option_blur, OptionType.BLUR, SupportedLayers.TATTOO, LayoutType.UPPER_ROW);
    public static final OptionElement CONTRAST = new OptionElement(R.string.option_contrast, 
            R.drawable.option_contrast, OptionType.CONTRAST, SupportedLayers.TATTOO, LayoutType.UPPER_ROW);
    public static final OptionElement BRIGHTNESS = new OptionElement(R.string.option_brightness, 
            R.drawable.option_brightness, OptionType.BRIGHTNESS, SupportedLayers.TATTOO, LayoutType.UPPER_ROW);
    public static final OptionElement RESET = new OptionElement(R.string.option_reset, 
            R.drawable.option_reset, OptionType.RESET, SupportedLayers.TATTOO, LayoutType.UPPER_ROW);
    public static final OptionElement ROTATE_CCW = new OptionElement(R.string.option_rotate_ccw, 
            R.drawable.option_rotate_ccw, OptionType.ROTATE_CCW, SupportedLayers.PHOTO, LayoutType.UPPER_ROW);
    public static final OptionElement ROTATE_CW = new OptionElement(R.string.option_rotate_cw, 
            R.drawable.option_rotate_cw, OptionType.ROTATE_CW, SupportedLayers.PHOTO, LayoutType.UPPER_ROW);
    /**
     * Separator between the editing options and the group below; it has no text or icon resource,
     * which is why both ids are 0.
     */
    public static final OptionElement SEPARATOR = new OptionElement(0, 0, OptionType.SEPARATOR, SupportedLayers.BOTH, LayoutType.SEPARATOR);
    public static final OptionElement FILTERS = new OptionElement(R.string.option_filters, 
            R.drawable.option_filters, OptionType.FILTERS, SupportedLayers.BOTH, LayoutType.UPPER_ROW, true);
    public static final OptionElement CROPS = new OptionElement(R.string.option_crops, 
            R.drawable.option_crops, OptionType.CROP, SupportedLayers.BOTH, LayoutType.UPPER_ROW, true);
    
    // Lower row options
    public static final OptionElement LOWER_SEPARATOR = new OptionElement(0, 0, OptionType.SEPARATOR, SupportedLayers.BOTH, LayoutType.SEPARATOR);
    public static final OptionElement MENU = new OptionElement(R.string.option_menu, 
            R.drawable.option_menu, OptionType.MENU, SupportedLayers.BOTH, LayoutType.LOWER_ROW);
    public static final OptionElement RATE = new OptionElement(R.string.option_rate, 
            R.drawable.option_rate, OptionType.RATE, SupportedLayers.BOTH, LayoutType.LOWER_ROW);
    public static final OptionElement SHARE = new OptionElement(R.string.option_share_app, 
            R.drawable.option_share, OptionType.SHARE, SupportedLayers.BOTH, LayoutType.LOWER_ROW);

    /**
     * Order here is the order the drawer shows after every filter pass, because applyFilter walks
     * this array in sequence.
     */
    public static final OptionElement[] ALL_OPTIONS = {
        LAYERS, ADD_TATTOO, 
        OPACITY, HEIGHT, WIDTH, 
        FLIP_HORIZONTAL, FLIP_VERTICAL, COLOR,
        BLUR, CONTRAST, BRIGHTNESS,
        RESET,
        ROTATE_CCW, ROTATE_CW, SEPARATOR,
        FILTERS, CROPS,
        LOWER_SEPARATOR,
        MENU, RATE, SHARE
    };

    private OptionListAdapter adapter;
    private final DrawerLayout drawerLayout;
    private ViewGroup leftDrawer;
    private ListView optionsList;
    /**
     * The same list object is given to the adapter, so changes made here show up after
     * notifyDataSetChanged without replacing the adapter's data.
     */
    private List<OptionElement> elements;
    private TextFitHelper styler;
    
    public OptionsDrawer(Context context, DrawerLayout drawerLayout) {
        super();
        
        this.drawerLayout = drawerLayout;
        this.leftDrawer = (ViewGroup)drawerLayout.findViewById(R.id.left_drawer);

        // Create the list of options
        this.optionsList = (ListView)drawerLayout.findViewById(R.id.options_list);
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and
        // applyFilter needs to clear it and add to it.
        this.elements = new ArrayList<OptionElement>(Arrays.asList(getOptions()));
        
        // Width is set before the adapter is created, so rows are first laid out at the final
        // drawer width.
        adjustDrawerWidth(context);

        // Create a list adapter
        styler = new TextFitHelper();
        adapter = new OptionListAdapter(context, styler, elements);
        optionsList.setAdapter(adapter);
    }

    private void adjustDrawerWidth(Context context) {
        // Set the left drawer width
        DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams)leftDrawer.getLayoutParams();
        // Drawer width is 40% of the screen width in pixels; for example, a 1080 px wide screen
        // gives a 432 px drawer.
        lp.width = (int)(context.getResources().getDisplayMetrics().widthPixels * 0.4f);
        leftDrawer.setLayoutParams(lp);
    }
    
    /**
     * Defers to the option's own SupportedLayers, which decides whether it covers the layer kind
     * asked for.
     */
    public static boolean isSupported(OptionElement option, SupportedLayers supportedLayers) {
        return option.supportedLayers.supports(supportedLayers);
    }

    public void close() {
        drawerLayout.closeDrawer(leftDrawer);
    }

    /**
     * Source catalog for both the initial list and every filter pass; overriding it changes both.
     */
    protected OptionElement[] getOptions() {
        return ALL_OPTIONS;
    }

    /**
     * Starts again from the full catalog each time rather than from the current list, so filters
     * do not stack; a filter accepting nothing leaves the drawer empty. The styler's text size is
     * reset to 50 before the rows are rebuilt.
     */
    public void applyFilter(OptionFilter filter) {
        styler.resetTextSize(50);
        elements.clear();
        for(OptionElement o : getOptions()) {
            if(filter.accepts(o)) {
                elements.add(o);
            }
        }
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Keeps only options whose supported layers cover the given kind; for example, filtering for
     * PHOTO drops options supported only on TATTOO layers.
     */
    public void filterByLayers(final SupportedLayers layers) {
        applyFilter(new OptionFilter() {
            @Override
            public boolean accepts(OptionElement o) {
                return isSupported(o, layers);
            }
        });
    }
    
    public ViewGroup getLeftDrawer() {
        return leftDrawer;
    }

    public ListView getOptionsList() {
        return optionsList;
    }

    public void open() {
        drawerLayout.openDrawer(leftDrawer);
    }
}
