/*
 * Drives the editor's right drawer: a title above four panels (the layers, filters and crops lists
 * and the seek bar container), of which showOnly keeps at most one visible. The constructor sizes
 * the drawer from the screen, connects each list to its adapter, and leaves the drawer on the
 * layers list with the seek bar in opacity mode. The seek bar switches between an opacity mode,
 * using its own drawables and a max of 100, and a colour mode. In colour mode the gradient bar and
 * colorConverter follow the same eight-colour path from black to white.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.mobile.bizo.common.IProgressValueConverter;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class EditorDrawer {
	private final DrawerLayout drawerLayout;

	private ViewGroup rightDrawer;

	private ViewGroup titleContainer;
	
	private TextFitTextView titleView;

	private ListView layersList;
	
	private ListView cropsList;
	
	private ListView filtersList;
	
	private ViewGroup seekBarContainer;
	
	private Button resetButton;
	
	private VerticalSeekBar seekBar;
	
	private LayerListAdapter layersAdapter;
	
	private FilterRowAdapter filtersAdapter;

	private CropRowAdapter cropsAdapter;

	private Drawable progressDrawable;

	private Drawable thumbDrawable;

	private Drawable colorBarDrawable;

	private Drawable colorThumbDrawable;

	private List<CropType> cropTypes;
	
	private TextFitHelper layersItems;
	
	private TextFitHelper filtersItems;
	
	private TextFitHelper cropsItems;
	
	private List<BitmapEntry> layers = new LinkedList<BitmapEntry>();
	
	/**
	 * One filter row per EffectFilter constant, in declaration order.
	 */
	private EffectFilter[] filters = EffectFilter.values();
	
	/**
	 * Maps seek-bar progress 0..1791 onto seven 256-step segments running black, blue, green,
	 * cyan, red, magenta, yellow, white, the same stops as the colour bar's gradient, so the thumb
	 * position matches the colour under it.
	 */
	private IProgressValueConverter<Integer> colorConverter = new IProgressValueConverter<Integer>() {
		
		@Override
		public Integer progressToValue(int progress, int max) {
			int red = 0;
			int green = 0;
			int blue = 0;
			// The segment is progress / 256 and the offset is progress % 256; e.g. 600 falls in
			// 512..767, giving green 255 and blue 88, which is rgb(0, 255, 88).
			if (progress < 256) {
				blue = progress;
			} else if (progress < 512) {
				blue = 255 - progress % 256;
				green = progress % 256;
			} else if (progress < 768) {
				green = 255;
				blue = progress % 256;
			} else if (progress < 1024) {
				// e.g. 800 has offset 32, giving rgb(32, 223, 223).
				red = progress % 256;
				green = 255 - progress % 256;
				blue = 255 - progress % 256;
			} else if (progress < 1280) {
				red = 255;
				green = 0;
				blue = progress % 256;
			} else if (progress < 1536) {
				red = 255;
				green = progress % 256;
				blue = 255 - progress % 256;
			} else if (progress < 1792) {
				red = 255;
				green = 255;
				blue = progress % 256;
			} else {
				// Progress past 1791, the colour mode's max, falls back to black.
				red = 0;
				green = 0;
				blue = 0;
			}
		    return Color.rgb(red, green, blue);
		}

		@Override
		public int valueToProgress(Integer value, int max) {
			int red = Color.red(value);
			int green = Color.green(value);
			int blue = Color.blue(value);
			
			if(red == 0) {
				//red channel empty: black, blue, green and cyan
				if(green == 0) {
					return blue; //between black and blue
				} else if(green == 255) {
					return 512 + blue; //between green and cyan
				} else {
					return 256 + green; //between blue and green
				}
			} else if(red == 255) {
				//red channel full: red, magenta, yellow and white
				if(green == 0) {
					return 1024 + blue; //between red and magenta
				} else if(green == 255) {
					return 1536 + blue; //between yellow and white
				} else {
					return 1280 + green; //between magenta and yellow
				}
			} else {
				//between cyan and red
				return 768 + red;
			}
		}
	};
	
	/**
	 * The views are found by id inside the drawer layout, so the layout must already contain them;
	 * cropTypes goes straight to the crops adapter.
	 */
	public EditorDrawer(final Context context, DrawerLayout drawerLayout, List<CropType> cropTypes) {
		this.drawerLayout = drawerLayout;
		
		rightDrawer = (ViewGroup) drawerLayout.findViewById(R.id.right_drawer);
		titleContainer = (ViewGroup) drawerLayout.findViewById(R.id.right_drawer_title_container);
		titleView = (TextFitTextView) drawerLayout.findViewById(R.id.right_drawer_title);
		layersList = (ListView) drawerLayout.findViewById(R.id.layers_list);
		filtersList = (ListView) drawerLayout.findViewById(R.id.filters_list);
		cropsList = (ListView) drawerLayout.findViewById(R.id.crops_list);
		seekBarContainer = (ViewGroup) drawerLayout.findViewById(R.id.right_seekbar_container);
		seekBar = (VerticalSeekBar) drawerLayout.findViewById(R.id.right_seekbar);
		resetButton = (Button) drawerLayout.findViewById(R.id.right_reset);
		
		setDrawerWidth(context);
		setTitleHeight(context);
		
		titleView.setMaxLines(1);
		layersItems = new TextFitHelper();
		layersAdapter = new LayerListAdapter(context, layersItems, layers);
		layersList.setAdapter(layersAdapter);

		filtersItems = new TextFitHelper();
		filtersAdapter = new FilterRowAdapter(context, filtersItems, filters);
		filtersList.setAdapter(filtersAdapter);

		cropsItems = new TextFitHelper();
		cropsAdapter = new CropRowAdapter(context, cropsItems, cropTypes);
		cropsList.setAdapter(cropsAdapter);

		// The seek bar's own drawables are saved before any switch to colour mode replaces them,
		// so showOpacitySeekBar can put them back.
		progressDrawable = seekBar.getProgressDrawable();
		thumbDrawable = seekBar.getThumb();
		colorThumbDrawable = context.getResources().getDrawable(R.drawable.right_drawer_color_seekbar_thumb);

		// The gradient needs the bar's laid-out size, so it is built on the first layout pass that
		// reports a positive height, which serves as the gradient's length, and the listener then
		// removes itself; until then colorBarDrawable stays null.
		seekBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int width = seekBar.getHeight();
				if (width > 0) {
					// With null positions the eight stops are spread evenly, one per 256-step
					// segment of colorConverter, so the bar and the converter agree.
					LinearGradient shader = new LinearGradient(0, 0, width, 0, new int[] {
							Color.BLACK, Color.BLUE, Color.GREEN, Color.CYAN,
							Color.RED, Color.MAGENTA, Color.YELLOW, Color.WHITE
					}, null, Shader.TileMode.CLAMP);
					
					// 15 dp in pixels, e.g. 30 px at density 2.0, used for all eight radii (an x
					// and a y radius for each of the four corners).
					int radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics());
					float[] corners = new float[8];
					Arrays.fill(corners, radius);
					ShapeDrawable colorBar = new ShapeDrawable(new RoundRectShape(corners, null, null));
					colorBar.getPaint().setShader(shader);
					
					colorBarDrawable = colorBar;

					seekBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});
		
		// The seek bar is configured for opacity first; the next call then hides it again by
		// showing the layers list.
		showOpacitySeekBar();
		setTitleAndShowLayers(context.getString(R.string.option_layers));
	}
	
	private void setTitleHeight(final Context context) {
		// Compute title height
		ViewGroup.LayoutParams params = titleContainer.getLayoutParams();
		// 7.5% of the screen height, e.g. 1920 px gives 144 px.
		params.height = (int) (0.075f * context.getResources().getDisplayMetrics().heightPixels);
		titleContainer.setLayoutParams(params);
	}
	
	private void setDrawerWidth(final Context context) {
		// Compute drawer width
		DrawerLayout.LayoutParams drawerParams = (DrawerLayout.LayoutParams) rightDrawer.getLayoutParams();
		// 30% of the screen width, e.g. 1080 px gives 324 px.
		drawerParams.width = (int) (0.3f * context.getResources().getDisplayMetrics().widthPixels);
		rightDrawer.setLayoutParams(drawerParams);
		// Kept for setHandleWidthRatio, which scales padding by it.
		drawerWidth = drawerParams.width;
	}

	private int drawerWidth;

	/**
	 * Switching seek-bar mode also makes the seek bar container the only visible panel.
	 */
	private void setupSeekBar(Drawable progress, Drawable thumb, int max) {
		showOnly(seekBarContainer);
		seekBar.setProgressDrawable(progress);
		seekBar.setThumb(thumb);
		seekBar.setMax(max);
	}

	public void close() {
		drawerLayout.closeDrawer(rightDrawer);
	}

	public ListView getCropsList() {
		return cropsList;
	}

	public ListView getFiltersList() {
		return filtersList;
	}

	public List<BitmapEntry> getLayers() {
		return layers;
	}

	public ListView getLayersList() {
		return layersList;
	}

	public Button getResetButton() {
		return resetButton;
	}

	public ViewGroup getDrawerView() {
		return rightDrawer;
	}

	public VerticalSeekBar getSeekBar() {
		return seekBar;
	}

	public IProgressValueConverter<Integer> getColorConverter() {
		return colorConverter;
	}

	public void open() {
		drawerLayout.openDrawer(rightDrawer);
	}

	public void setLayers(List<BitmapEntry> newLayers) {
		// The adapter reads the list it was built with, so a new list is copied into it.
		if (newLayers != layers) {
			layers.clear();
			layers.addAll(newLayers);
		}
		layersAdapter.notifyDataSetChanged();
	}

	public void setHandleWidthRatio(float offset) {
		// e.g. a 324 px drawer with offset 0.1 gets 32 px of right padding, while the other
		// paddings are kept.
		int rightPadding = (int) (drawerWidth * offset);
		rightDrawer.setPadding(rightDrawer.getPaddingLeft(), rightDrawer.getPaddingTop(), rightPadding, rightDrawer.getPaddingBottom());
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void showColorSeekBar() {
		// 256 * 7 - 1 = 1791, the last progress value that colorConverter maps onto the path.
		setupSeekBar(colorBarDrawable, colorThumbDrawable, 256 * 7 - 1);
	}
	
	public void showCrops() {
		showOnly(cropsList);
	}

	public void showFilters() {
		showOnly(filtersList);
	}
	
	public void hideAll() {
		showOnly(null);
	}

	public void showLayers() { 
		showOnly(layersList); 
	}
	
	public void setTitleAndShowLayers(String title) {
		setTitle(title);
		showLayers();
	}

	/**
	 * Back to the layers list under its title, as the drawer starts.
	 */
	public void resetOptions() {
		setTitleAndShowLayers(titleView.getContext().getString(R.string.option_layers));
	}

	/**
	 * The title blinks while it shows the highlighted option, until the highlight is removed.
	 */
	public void highlightOption(String option) {
		// The option is recorded even when the title differs, so removeHighlight can still match
		// it later; option must not be null.
		highlightedOption = option;
		if (option.equals(titleView.getText().toString())) {
			// Alpha goes from 1 to 0.2 over 500 ms and back, repeating until clearAnimation is
			// called.
			Animation blink = new AlphaAnimation(1f, 0.2f);
			blink.setDuration(500);
			blink.setRepeatMode(Animation.REVERSE);
			blink.setRepeatCount(Animation.INFINITE);
			titleView.startAnimation(blink);
		}
	}

	public void removeHighlight(String option) {
		// A different option leaves the current blink running.
		if (option.equals(highlightedOption)) {
			highlightedOption = null;
			titleView.clearAnimation();
		}
	}

	private String highlightedOption;

	public void showOpacitySeekBar() {
		setupSeekBar(progressDrawable, thumbDrawable, 100);
	}
	
	protected void showOnly(View view) {
		// Hidden panels are set INVISIBLE rather than GONE, so they keep their layout space; the
		// title container is not in this set and is left as it is.
		View[] viewsToShow = new View[] { layersList, filtersList, cropsList, seekBarContainer };
		for(View v: viewsToShow) {
			v.setVisibility(view == v ? View.VISIBLE : View.INVISIBLE);
		}
	}
}
