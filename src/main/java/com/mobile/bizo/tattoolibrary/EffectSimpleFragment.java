/*
 * Builds the simplified tattoo editor screen on top of EffectFragment: a horizontal list of
 * options, a detail area below it that shows one panel at a time (a shared slider, a filter list,
 * a crop list, and button panels for tattoo, erase and flip), a paged tutorial overlay and a
 * banner ad. Selecting an option runs handleOption, which either opens a panel defined here or
 * passes the option to the base class. The slider is rebound to a new control on each selection,
 * with plain, zoom or hue styling. showDetailView is the single switch for panel visibility, and
 * it also moves the editor between move and erase mode when the erase panel appears or disappears.
 * The effect view's touch listener is wrapped so the zoom slider follows pinch gestures, and the
 * selected option is written to the instance state and applied again in onResume.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdSize;
import com.mobile.bizo.common.LinearProgressFloatConverter;
import com.mobile.bizo.tattoolibrary.OptionElement.LayoutType;
import com.mobile.bizo.tattoolibrary.OptionElement.OptionType;
import com.mobile.bizo.tattoolibrary.OptionElement.SupportedLayers;
import com.mobile.bizo.undobar.UndoBarController;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class EffectSimpleFragment extends EffectFragment {
  /**
   * Bundle key for the selected OptionElement, written in onSaveInstanceState and read back in
   * onCreateView.
   */
  protected static final String OPTIONS_LIST_KEY = "optionsListSelection";
  /**
   * Options from here through BRIGHTNESS_OPTION are declared for the tattoo layer and sit in the
   * upper row.
   */
  public static final OptionElement TATTOO_OPTION = new OptionElement(R.string.option_tattoo, R.drawable.simple_option_tattoo_selector, OptionType.TATTOO, SupportedLayers.TATTOO, LayoutType.UPPER_ROW);
  public static final OptionElement ERASE_OPTION = new OptionElement(R.string.option_erase, R.drawable.simple_option_erase_selector, OptionType.ERASE, SupportedLayers.TATTOO, LayoutType.UPPER_ROW);
  public static final OptionElement ZOOM_OPTION = new OptionElement(R.string.option_zoom, R.drawable.simple_option_zoom_selector, OptionType.ZOOM, SupportedLayers.TATTOO, LayoutType.UPPER_ROW);
  public static final OptionElement OPACITY_OPTION = new OptionElement(R.string.option_opacity, R.drawable.simple_option_opacity_selector, OptionType.OPACITY, SupportedLayers.TATTOO, LayoutType.UPPER_ROW);
  public static final OptionElement HEIGHT_OPTION = new OptionElement(R.string.option_height, R.drawable.simple_option_height_selector, OptionType.HEIGHT, SupportedLayers.TATTOO, LayoutType.UPPER_ROW);
  public static final OptionElement WIDTH_OPTION = new OptionElement(R.string.option_width, R.drawable.simple_option_width_selector, OptionType.WIDTH, SupportedLayers.TATTOO, LayoutType.UPPER_ROW);
  public static final OptionElement FLIP_OPTION = new OptionElement(R.string.option_flip, R.drawable.simple_option_flip_selector, OptionType.FLIP, SupportedLayers.TATTOO, LayoutType.UPPER_ROW);
  public static final OptionElement COLOR_OPTION = new OptionElement(R.string.option_color, R.drawable.simple_option_color_selector, OptionType.COLOR, SupportedLayers.TATTOO, LayoutType.UPPER_ROW);
  public static final OptionElement CONTRAST_OPTION = new OptionElement(R.string.option_contrast, R.drawable.simple_option_contrast_selector, OptionType.CONTRAST, SupportedLayers.TATTOO, LayoutType.UPPER_ROW);
  public static final OptionElement BRIGHTNESS_OPTION = new OptionElement(R.string.option_brightness, R.drawable.simple_option_brightness_selector, OptionType.BRIGHTNESS, SupportedLayers.TATTOO, LayoutType.UPPER_ROW);
  
  /**
   * The two rotation options are declared for the photo layer only. FILTERS_OPTION and CROP_OPTION
   * below are declared for both layers and pass an extra true flag.
   */
  public static final OptionElement ROTATE_CCW_OPTION = new OptionElement(R.string.option_rotate_ccw, R.drawable.simple_option_rotate_ccw_selector, OptionType.ROTATE_CCW, SupportedLayers.PHOTO, LayoutType.UPPER_ROW);
  public static final OptionElement ROTATE_CW_OPTION = new OptionElement(R.string.option_rotate_cw, R.drawable.simple_option_rotate_cw_selector, OptionType.ROTATE_CW, SupportedLayers.PHOTO, LayoutType.UPPER_ROW);
  public static final OptionElement FILTERS_OPTION = new OptionElement(R.string.option_filters, R.drawable.simple_option_filters_selector, OptionType.FILTERS, SupportedLayers.BOTH, LayoutType.UPPER_ROW, true);
  public static final OptionElement CROP_OPTION = new OptionElement(R.string.option_crops, R.drawable.simple_option_crops_selector, OptionType.CROP, SupportedLayers.BOTH, LayoutType.UPPER_ROW, true);
  
  /**
   * Lower-row entries. accepts() filters these two out while tattoo mode is on.
   */
  public static final OptionElement RATE_OPTION = new OptionElement(R.string.option_rate, R.drawable.simple_option_rate_selector, OptionType.RATE, SupportedLayers.BOTH, LayoutType.LOWER_ROW);
  public static final OptionElement SHARE_OPTION = new OptionElement(R.string.simple_option_share_app, R.drawable.simple_option_share_selector, OptionType.SHARE, SupportedLayers.BOTH, LayoutType.LOWER_ROW);

  protected OptionAdapter optionListAdapter;
  /**
   * Holds the option restored from saved state until onResume applies it once and sets the field
   * back to null.
   */
  protected OptionElement selectedOption;
  protected FilterListAdapter filterAdapter;
  protected CropTypeAdapter cropAdapter;

  protected RecyclerView optionsList;
  protected ViewGroup optionsDetails;
  protected ViewGroup seekBarContainer;
  protected ViewGroup filtersContainer;
  protected ViewGroup cropsContainer;
  protected ViewGroup flipContainer;
  protected ViewGroup tattooContainer;
  protected ViewGroup eraseContainer;
  protected OptionSeekBar seekBar;
  protected View resetButton;
  protected View addTattooButton;

  protected FilterSimpleList filtersList;
  protected RecyclerView cropsList;

  protected ViewGroup tutorialContainer;
  protected ViewPager tutorialPager;
  protected ViewGroup tutorialUpperBar;
  protected CircleIndicator tutorialIndicator;
  protected View tutorialCloseButton;
  protected View tutorialNextButton;
  
  /**
   * The slider's own progress drawable and thumb are kept here so setupSeekBar can put them back
   * after a hue control has swapped in the gradient drawables.
   */
  protected Drawable seekBarProgressDrawable;
  protected Drawable hueProgressDrawable;
  protected Drawable seekBarThumb;
  protected Drawable hueThumbDrawable;

  /**
   * The min and max limits are overwritten from effectView before every conversion, and the middle
   * value is reset to 1, so these constructor values only matter until the first use.
   */
  protected LinearProgressFloatConverter zoomConverter = new LinearProgressFloatConverter(0.5f, 1f, 2f);

  @Override
  protected void setUndoLabelColor(boolean disabled) {
    // A disabled label keeps the base class colour.
    if (disabled) {
      super.setUndoLabelColor(disabled);
    } else {
      // An enabled undo label is drawn black instead of using the base colour.
      undoLabel.setTextColor(Color.BLACK);
    }
  }
  
  /**
   * Shared setup for sliders that use the default look. The old listener is cleared first, so the
   * previous control gets no callbacks while the drawables and max change. The panel is then
   * shown, and the control is bound through the base class.
   */
  protected void setupSeekBar(TattooSliderControl control, int max) {
    seekBar.setOnSeekBarChangeListener(null);
    seekBar.setProgressDrawable(seekBarProgressDrawable);
    seekBar.setThumb(seekBarThumb);
    seekBar.setMax(max);

    showDetailView(seekBarContainer);

    super.bindSeekBar(control);
  }
  
  protected void setupZoomSeekBar() {
    // A new control is created on each zoom selection, so firstTouch starts as true for every
    // selection.
    setupSeekBar(new TattooSliderControl() {
      private boolean firstTouch = true;
      
      // Records one transform action on the current tattoo, then refreshes undo. This happens only
      // on the first tracking start or reset for this control, so further drags in the same
      // session add no more actions.
      private void finishFirstTouch() {
        if(firstTouch) {
          firstTouch = false;
          EffectEditorModel tattoo = effectView.getCurrentTattoo();
          if(tattoo != null) {
            tattoo.pushTransformAction();
          }
          refreshUndoState();
        }
      }
      
      @Override
      public void onStartTracking(SeekBar seekBar, int initialProgress) {
        finishFirstTouch();
      }
      
      @Override
      public void onReset() {
        finishFirstTouch();
        effectView.setCurrentZoom(effectView.getOrgZoom());
      }
      
      @Override
      public int getProgress(SeekBar seekBar) {
        return computeZoomProgress(seekBar);
      }
      
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags change the zoom. Programmatic setProgress calls from updateZoomProgress
        // therefore do not feed back into the view.
        if(fromUser) {
          zoomConverter.setMinValue(effectView.getMinZoom());
          zoomConverter.setMiddleValue(1f);
          zoomConverter.setMaxValue(effectView.getMaxZoom());
        
          // Maps slider progress (0..1000 here) to a zoom value between the view's current min and
          // max zoom.
          effectView.setCurrentZoom(zoomConverter.progressToValue(progress, seekBar.getMax()));
        }
      }
    }, 1000);
  }

  @Override
  protected LowerButton createLowerButton(View v, int id, int defaultIconId, String defaultLabel, OnClickListener listener) {
    // Only the delete and share ids get a button. Every other id returns null. Both buttons ignore
    // defaultIconId and defaultLabel and use icon 0 with fixed string resources.
    LowerButton button = null;
    
    if(id == R.id.effect_delete) {
      ViewGroup container = (ViewGroup) v.findViewById(R.id.simple_effect_delete_tattoo_container);
      View icon = v.findViewById(R.id.simple_effect_delete_tattoo);
      TextFitTextView label = (TextFitTextView) v.findViewById(R.id.simple_effect_delete_tattoo_text);
      
      button = new LowerButton(container, icon, label);
      configureLowerButton(button, 0, getString(R.string.simple_effect_delete_tattoo), listener);
    } else if(id == R.id.effect_share) {
      ViewGroup container = (ViewGroup) v.findViewById(R.id.simple_effect_share_container);
      View icon = v.findViewById(R.id.simple_effect_share);
      TextFitTextView label = (TextFitTextView) v.findViewById(R.id.simple_effect_share_text);
      
      button = new LowerButton(container, icon, label);
      configureLowerButton(button, 0, getString(R.string.menu_save), listener);
    }
    
    return button;
  }
  
  /**
   * Reverse of the drag mapping. The limits are read fresh on each call, so the progress matches
   * the view's current zoom range.
   */
  protected int computeZoomProgress(SeekBar seekBar) {
    zoomConverter.setMinValue(effectView.getMinZoom());
    zoomConverter.setMiddleValue(1f);
    zoomConverter.setMaxValue(effectView.getMaxZoom());
    
    return zoomConverter.valueToProgress(effectView.getCurrentZoom(), seekBar.getMax());
  }

  @Override
  protected void bindSeekBarControl(TattooSliderControl control) {
    // Hue controls use the gradient drawable and thumb instead of the defaults.
    // hueProgressDrawable stays null until the first layout with a non-zero slider width builds
    // it.
    seekBar.setOnSeekBarChangeListener(null);
    seekBar.setProgressDrawable(hueProgressDrawable);
    seekBar.setThumb(hueThumbDrawable);
    // The hue range is 0..1791, compared with 100 for plain sliders and 1000 for zoom.
    seekBar.setMax(1791);

    showDetailView(seekBarContainer);
    
    super.bindSeekBarControl(control);
  }

  /**
   * Hiding at the user's request also disables the tutorial setting and marks it as shown. After
   * that, isTutorialDue evaluates false || !true, which is false, so the tutorial stays hidden on
   * later views. Hiding with fromUser false changes nothing that is stored.
   */
  protected void hideTutorial(boolean fromUser) {
    tutorialContainer.setVisibility(View.GONE);
    if (fromUser) {
      SettingsFragment.setTutorialEnabled(getContext(), false);
      UsageManager.setTutorialShown(getContext(), true);
    }
  }

  /**
   * Each panel passes one TextFitHelper to all of its buttons. Only the first newline of the label
   * resource is removed, and the label may wrap to at most two lines.
   */
  protected void setupDetailButton(ViewGroup container, int icon, int label, TextFitHelper labelFitter, OnClickListener listener) {
    ImageView image = (ImageView) container.findViewById(R.id.simple_option_detail_button_icon);
    TextFitTextView labelView = (TextFitTextView) container.findViewById(R.id.simple_option_detail_button_text);
    container.setOnClickListener(listener);
    image.setImageResource(icon);
    
    String labelString = getString(label).replaceFirst("\n", "");    
    labelView.setMaxLines(2);
    labelView.setText(labelString);
    labelFitter.addView(labelView);
  }
  
  protected void setupEraserDetails(View v) {
    v.findViewById(R.id.effect_simple_options_details_eraser_reset).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Reset removes all erase strokes, then updates the undo button.
        effectView.clearErases();
        refreshUndoState();
      }
    });
    v.findViewById(R.id.effect_simple_options_details_eraser_close).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if(optionListAdapter != null) {
          // Deselecting the option and calling showDetailView(null) hides the visible erase panel,
          // which also switches the editor back to move mode.
          optionListAdapter.selectOption(null);
          showDetailView(null);
        }
      }
    });
  }
  
  @Override
  protected void bindSeekBar(TattooSliderControl control) {
    // Plain sliders run from 0 to 100.
    setupSeekBar(control, 100);
  }
  
  protected void setupDetailOption(ViewGroup container, int icon, int label, final OptionElement option, TextFitHelper labelFitter) {
    setupDetailButton(container, icon, label, labelFitter, new OnClickListener() {
      public void onClick(View v) {
        // The button's option goes through the same handleOption path as list selections. Undo is
        // refreshed only when the returned flags ask for it.
        LayoutFlags flags = handleOption(option);
        if(flags.refreshUndo) {
          refreshUndoState();
        }
      }
    });
  }

  @Override
  protected void bindSeekBarWithButton(TattooSliderControl control) {
    // The reset button is bound together with the slider before the base class binds the control
    // itself.
    bindControl(control, seekBar, resetButton);
    super.bindSeekBarWithButton(control);
  }

  protected void setupFlipDetails(View v) {
    // One shared fitter for both flip button labels.
    TextFitHelper helper = new TextFitHelper();

    setupDetailOption((ViewGroup) v.findViewById(R.id.effect_simple_options_details_flip_hor), R.drawable.simple_option_flip_horizontal_selector, R.string.option_flip_horizontal, OptionsDrawer.FLIP_HORIZONTAL, helper);
    setupDetailOption((ViewGroup) v.findViewById(R.id.effect_simple_options_details_flip_ver), R.drawable.simple_option_flip_vertical_selector, R.string.option_flip_vertical, OptionsDrawer.FLIP_VERTICAL, helper);
  }

  protected void setupMenuButton(View v) {
    ViewGroup container = (ViewGroup) v.findViewById(R.id.simple_effect_menu_container);
    container.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Opens the layer menu, or closes the tutorial instead while it is visible (see
        // openLayerMenu).
        openLayerMenu();
      }
    });
    
    TextFitTextView labelView = (TextFitTextView) v.findViewById(R.id.simple_effect_menu_text);
    applyTextStyle(labelView);
    autoSizer.addView(labelView);
  }
  
  @Override
  protected boolean isTutorialDue() {
    // True when the tutorial is to be shown: either it is enabled in settings or it has never been
    // shown.
    return SettingsFragment.isTutorialEnabled(getActivity()) || !UsageManager.wasTutorialShown(getContext());
  }
  
  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    // The saved option is read before the base view is created. It is applied in onResume, after
    // the adapter exists.
    selectedOption = (savedInstanceState != null ? (OptionElement) savedInstanceState.getSerializable(OPTIONS_LIST_KEY) : null);
    
    View v = super.onCreateView(inflater, container, savedInstanceState);
    
    // Per-gesture logic: the first move of a touch can change which layer is active before the
    // move is applied.
    effectView.setFirstMoveTouchLayerSelect(true);
    effectView.setFirstMoveTouchCallback(new EffectView.FirstMoveCallback() {
      @Override
      public void onFirstMove(EffectEditorModel hitTattoo, EffectEditorModel currentTattoo) {
        // A touch that hits no tattoo calls selectLayer(true, 0) unless photo mode is already on.
        // A hit on a tattoo while not in tattoo mode, or on a tattoo other than the current one,
        // calls selectLayer(false, index). A tattoo not found in the list (index -1) is ignored.
        if(hitTattoo == null) {
          if(!isPhotoMode()) {
            selectLayer(true, 0);
          }
        } else if(!isTattooMode() || hitTattoo != currentTattoo) {
          int index = effectView.getTattoos().indexOf(hitTattoo);
          if(index >= 0) {
            selectLayer(false, index);
          }
        }
      }
    });
    
    // The existing listener is captured and every callback is forwarded to it first. The wrapper
    // only adds zoom-slider syncing on top.
    final EffectView.TouchActionListener previousListener = effectView.getActionListener();
    effectView.setActionListener(new EffectView.TouchActionListener() {
      private void updateZoomProgress() {
        // The slider is moved only while the ZOOM option is selected. Otherwise it may be bound to
        // another control whose value must not be overwritten.
        OptionElement option = (optionListAdapter != null ? optionListAdapter.getSelectedOption() : null);
        
        if(option != null && option.type == OptionType.ZOOM) {
          seekBar.setProgress(computeZoomProgress(seekBar));
        }
      }
      
      @Override
      public void onPointMoved(float x, float y) {
        if (previousListener != null) {
          previousListener.onPointMoved(x, y);
        }
      }
      
      @Override
      public void onTouchUp() {
        if (previousListener != null) {
          previousListener.onTouchUp();
        }
      }
      
      @Override
      public void onTouchDown() {
        if (previousListener != null) {
          previousListener.onTouchDown();
        }
      }
      
      @Override
      public void onGestureEnd() {
        if (previousListener != null) {
          previousListener.onGestureEnd();
        }
      }
      
      @Override
      public void onDragStart() {
        if (previousListener != null) {
          previousListener.onDragStart();
        }
      }
      
      @Override
      public void onZoomUpdate() {
        if (previousListener != null) {
          previousListener.onZoomUpdate();
        }
        
        updateZoomProgress();
      }
      
      @Override
      public void onEraseStart() {
        if (previousListener != null) {
          previousListener.onEraseStart();
        }
        
        updateZoomProgress();
      }
      
      @Override
      public void onZoomStart() {
        if (previousListener != null) {
          previousListener.onZoomStart();
        }
        
        updateZoomProgress();
        
        // A pinch start selects ZOOM in the list and binds the zoom slider, so the slider appears
        // and follows the gesture.
        if(optionListAdapter != null) {
          optionListAdapter.selectOption(ZOOM_OPTION);
          handleOption(ZOOM_OPTION);
        }
      }

      @Override
      public void onEditFinished() {
        if (previousListener != null) {
          previousListener.onEditFinished();
        }
      }
    });
    
    addTattooButton = v.findViewById(R.id.simple_effect_add_tattoo);
    addTattooButton.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        addTattoo();
      }
    });
    
    // Panel with options list
    optionsList = (RecyclerView) v.findViewById(R.id.effect_simple_options_list);
    
    // The adapter receives all sixteen options in this order. refreshOptions later installs this
    // fragment as the adapter's filter through accepts().
    List<OptionElement> options = Arrays.asList(TATTOO_OPTION, ERASE_OPTION, ZOOM_OPTION, OPACITY_OPTION, HEIGHT_OPTION, WIDTH_OPTION, FLIP_OPTION, COLOR_OPTION, CONTRAST_OPTION, BRIGHTNESS_OPTION, ROTATE_CCW_OPTION, ROTATE_CW_OPTION, FILTERS_OPTION, CROP_OPTION, RATE_OPTION, SHARE_OPTION);
    ArrayList<OptionElement> optionList = new ArrayList<OptionElement>(options);
    // Item sizes scale with screen height. For example, 1920 px tall gives optionSize (int)172.8 =
    // 172 and a width of (int)(172 * 1.3) = 223.
    int optionSize = (int) ((float) getResources().getDisplayMetrics().heightPixels * 0.09f);
    optionListAdapter = new OptionAdapter(getContext(), optionList, new Point((int) (optionSize * 1.3f), optionSize), -1);
    optionsList.setAdapter(optionListAdapter);
    optionListAdapter.setOptionSelectListener(new OptionAdapter.OptionSelectListener() {
      @Override
      public boolean shouldSelect(OptionElement option, int newOptionIndex) {
        // Open menus are closed before the option takes effect.
        closeMenus();

        LayoutFlags flags = handleOption(option);
        if(flags.refreshUndo) {
          refreshUndoState();
        }
        
        // True only for types that open a detail panel. Any other type (the rotations, rate and
        // share) runs its action through handleOption, hides every panel, and returns false.
        boolean optionDetail = option.type == OptionType.TATTOO || option.type == OptionType.ERASE || option.type == OptionType.ZOOM || option.type == OptionType.OPACITY || option.type == OptionType.HEIGHT || option.type == OptionType.WIDTH || option.type == OptionType.FLIP || option.type == OptionType.COLOR || option.type == OptionType.BRIGHTNESS || option.type == OptionType.CONTRAST || option.type == OptionType.BLUR || option.type == OptionType.FILTERS || option.type == OptionType.CROP;
        if(!optionDetail) {
          showDetailView(null);
        }
        return optionDetail;
      }
    });
    
    LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
    optionsList.setLayoutManager(manager);
    
    // Panel with options details
    optionsDetails = (ViewGroup) v.findViewById(R.id.effect_simple_options_details);
    // Panel with seekbar
    seekBarContainer = (ViewGroup) v.findViewById(R.id.effect_simple_options_details_seekbar_container);
    seekBar = (OptionSeekBar) v.findViewById(R.id.effect_simple_options_details_seekbar);
    resetButton = v.findViewById(R.id.effect_simple_options_details_reset);    
    
    setupGradientSeekBar();
    
    // Panels with tattoo, erase and flip options
    tattooContainer = (ViewGroup) v.findViewById(R.id.effect_simple_options_details_tattoo_container);
    setupTattooDetails(v);
    eraseContainer = (ViewGroup) v.findViewById(R.id.effect_simple_options_details_erase_container);
    setupEraserDetails(v);
    flipContainer = (ViewGroup) v.findViewById(R.id.effect_simple_options_details_flip_container);
    setupFlipDetails(v);

    // Panel with effect filters
    filtersContainer = (ViewGroup) v.findViewById(R.id.effect_simple_options_details_filters_container);
    filtersList = (FilterSimpleList) v.findViewById(R.id.effect_simple_options_details_filters);
    
    // With a 1920 px screen height, filter items are (int)153.6 = 153 px tall and (int)(153 *
    // 1.125) = 172 px wide.
    int filterSize = (int) ((float) getResources().getDisplayMetrics().heightPixels * 0.08f);
    // indexOf gives -1 when the current filter argument is not among EffectFilter.values().
    int initialFilterIndex = Arrays.asList(EffectFilter.values()).indexOf(getFilterArg());
    
    filterAdapter = new FilterListAdapter(getContext(), Arrays.asList(EffectFilter.values()), new Point((int) (filterSize * 1.125f), filterSize), initialFilterIndex);
    filtersList.setAdapter(filterAdapter);
    filterAdapter.setFilterSelectListener(new FilterListAdapter.FilterSelectListener() {
      @Override
      public void onFilterSelected(EffectFilter filter, int newFilterIndex) {
        // Selecting a filter only stores it as the filter argument.
        setFilterArg(filter);
      }
    });
    
    LinearLayoutManager filterListLayout = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
    filtersList.setLayoutManager(filterListLayout);

    // Panel with crop types
    cropsContainer = (ViewGroup) v.findViewById(R.id.effect_simple_options_details_crops_container);
    cropsList = (RecyclerView) v.findViewById(R.id.effect_simple_options_details_crops);
    
    // Crop items are square. On a 1920 px screen they are 153 x 153.
    int cropSize = (int) ((float) getResources().getDisplayMetrics().heightPixels * 0.08f);
    // The index is looked up in one list from createCropTypes, and a second list from the same
    // call is given to the adapter. The lookup relies on CropType equality and returns -1 when no
    // match is found.
    int initialCropIndex = getMainActivity().createCropTypes().indexOf(getCropType());
    
    cropAdapter = new CropTypeAdapter(getContext(), getMainActivity().createCropTypes(), new Point(cropSize, cropSize), initialCropIndex);
    cropsList.setAdapter(cropAdapter);
    cropAdapter.setOnCropSelectedListener(new CropTypeAdapter.OnCropSelectedListener() {
      @Override
      public void onCropSelected(CropType type, int i) {
        applyCrop(type);
      }
    });
    
    LinearLayoutManager cropListLayout = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
    cropsList.setLayoutManager(cropListLayout);
    
    setupMenuButton(v);
    setupProButton(v);

    // Undo is triggered through this container. The inner undo button loses its listener and its
    // clickable state below, so it does not take the tap for itself.
    v.findViewById(R.id.simple_effect_undo_container).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        undoLastAction();
      }
    });

    undoButton.setOnClickListener(null);
    undoButton.setClickable(false);

    // Installs the option filter and hides every panel before the tutorial overlay is set up last.
    refreshOptions(false);
    showDetailView(null);

    setupTutorial(v);

    return v;
  }

  /**
   * After the base refresh, the list is filtered through accepts(). The current selection is
   * either cleared (when selectFirstOption is true) or its panel is rebuilt. With nothing
   * selected, every panel is hidden.
   */
  @Override
  protected void refreshOptions(boolean selectFirstOption) {
    super.refreshOptions(selectFirstOption);
    
    if(optionListAdapter != null) {
      optionListAdapter.setOptionFilter(this);
      
      if(selectFirstOption) {
        optionListAdapter.selectOption(null);
      }
      
      OptionElement option = optionListAdapter.getSelectedOption();
      if(option != null) {
        handleOption(option);
      } else {
        showDetailView(null);
      }
    }
  }
  
  @Override
  public boolean accepts(OptionElement option) {
    // Rate and share are hidden while tattoo mode is on. Every other option is decided by the base
    // class.
    if((option == RATE_OPTION || option == SHARE_OPTION) && isTattooMode()) {
      return false;
    } else {
      return super.accepts(option);
    }
  }
  
  @Override
  protected void undoLastAction() {
    super.undoLastAction();
    
    // After an undo, a visible slider may show a stale value. In tattoo mode with an option
    // selected, handleOption is run again so the slider is rebound to the current state.
    boolean updateOption = seekBarContainer != null && seekBarContainer.getVisibility() == View.VISIBLE;
    OptionElement option = optionListAdapter != null ? optionListAdapter.getSelectedOption() : null;
    if(isTattooMode() && updateOption && option != null) {
      handleOption(option);
    }
  }

  @Override
  protected void saveOrShare(boolean share) {
    super.saveOrShare(share);
    // A statistics event is sent after each save or share from this screen.
    MainActivity.sendStatEvent(getContext(), "photo_save_simple", 1L);
  }

  @Override
  protected void initAds() {
    super.initAds();

    // getView() is null before the view exists or after it is destroyed. In that case, or when the
    // layout has no ad container, no banner is requested.
    View root = getView();
    ViewGroup adContainer = root != null ? (ViewGroup)root.findViewById(R.id.effect_ad_container) : null;
    if(adContainer != null) {
      adManager.setAdSize(AdSize.SMART_BANNER);
      loadBannerWithFallback(null, getTattooApp().getBannerAdUnitId(), adContainer, false);
    }
  }

  @Override
  protected int getDeleteSelector() {
    return R.drawable.simple_effect_delete_tattoo_selector;
  }

  @Override
  protected int getDeleteDisabledSelector() {
    return R.drawable.simple_effect_delete_tattoo_disabled;
  }

  @Override
  protected void openCrop() {
    showDetailView(cropsContainer);
    super.openCrop();
  }

  @Override
  protected void openFilters() {
    showDetailView(filtersContainer);
    super.openFilters();
  }

  @Override
  public void onDestroyView() {
    // Adapters and slider drawables are detached from the views. The adapter fields are set to
    // null, so the optionListAdapter null checks elsewhere skip their work after the view is gone.
    super.onDestroyView();
    
    if(filtersList != null) {
      filtersList.setAdapter(null);
      filterAdapter = null;
    }

    if(cropsList != null) {
      cropsList.setAdapter(null);
      cropAdapter = null;
    }

    if(optionsList != null) {
      optionsList.setAdapter(null);
      optionListAdapter = null;
    }

    if(seekBar != null) {
      seekBar.setProgressDrawable(null);
      seekBar.setThumb(null);
    }
  }
  
  @Override
  public void onResume() {
    super.onResume();
    // Applies the restored option once. Clearing the field keeps later resumes from selecting it
    // again.
    if(optionListAdapter != null && selectedOption != null) {
      optionListAdapter.selectOption(selectedOption);
      handleOption(selectedOption);
      selectedOption = null;
    }
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if(optionListAdapter != null) {
      // The selected option may be null, which restores as no selection.
      outState.putSerializable(OPTIONS_LIST_KEY, optionListAdapter.getSelectedOption());
    }
  }
  
  @Override
  protected void onTutorialPart(TutorialManager.TutorialPart part) {
    // Every tutorial part has the same effect: the overlay is shown whenever the tutorial is due.
    if(isTutorialDue()) {
      showTutorial();
    }
  }
  
  @Override
  protected void styleUndoBar(UndoBarController.UndoBar bar) {
    LinearLayout layout = bar.getLayout();
    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)layout.getLayoutParams();
    if(params != null) {
      DisplayMetrics dm = getResources().getDisplayMetrics();
      // Lifts the undo bar above the bottom controls by 10% of the screen height, for example 192
      // px on a 1920 px screen.
      params.bottomMargin = (int)(dm.heightPixels * 0.1f);
      layout.setLayoutParams(params);
    }
  }
  
  @Override
  protected String getWatermarkStyle() {
    return "advanced";
  }
  
  @Override
  protected int getLayoutRes() {
    return R.layout.effect_simple_activity;
  }
  
  @Override
  protected void updateTabs(boolean photoMode) {
    super.updateTabs(photoMode);
    // Mode buttons are updated after the base class updates the tabs.
    updateModeButtons();
  }
  
  @Override
  protected int getShareSelector() {
    return R.drawable.simple_effect_share;
  }
  
  @Override
  protected void setDeleteBackground(int drawable) {
    if(deleteButton != null) {
      ((ImageView)deleteButton.icon).setImageResource(drawable);
    }
  }
  
  /**
   * Left empty, so undo label text set through the base class is not applied on this screen.
   */
  @Override
  protected void setUndoLabel(String label) {
  }
  
  @Override
  protected int getUndoSelector() {
    return R.drawable.simple_effect_undo_selector;
  }
  
  @Override
  protected void setDeleteTextColor(boolean disabled) {
    // Disabled colouring falls back to the base class.
    if(disabled) {
      super.setDeleteTextColor(disabled);
    } else {
      if(deleteButton != null) {
        // An enabled delete label is drawn black. This is skipped when no delete button was
        // created.
        deleteButton.label.setTextColor(Color.BLACK);
      }
    }
  }
  
  @Override
  protected int getUndoDisabledSelector() {
    return R.drawable.simple_effect_undo_disabled;
  }
  
  protected void setupTutorial(View v) {
    tutorialContainer = (ViewGroup)v.findViewById(R.id.effect_simple_tutorialContainer);
    // Swallow touches so the editor below the tutorial stays inactive
    tutorialContainer.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });

    TutorialPagerAdapter adapter = new TutorialPagerAdapter(getMainActivity());
    tutorialPager = (ViewPager)v.findViewById(R.id.effect_simple_tutorialPager);
    tutorialPager.setAdapter(adapter);

    DisplayMetrics metrics = getResources().getDisplayMetrics();
    // Pages are separated by a third of the screen width, for example 360 px on a 1080 px wide
    // screen.
    tutorialPager.setPageMargin(metrics.widthPixels / 3);

    tutorialUpperBar = (ViewGroup)v.findViewById(R.id.effect_simple_tutorialUpperBarContainer);

    tutorialIndicator = (CircleIndicator)v.findViewById(R.id.effect_simple_tutorialIndicator);
    // The indicator tracks the pager's pages.
    tutorialIndicator.setViewPager(tutorialPager);

    tutorialCloseButton = v.findViewById(R.id.effect_simple_tutorialClose);
    tutorialCloseButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        hideTutorial(true);
      }
    });

    tutorialNextButton = v.findViewById(R.id.effect_simple_tutorialNext);
    final Runnable tutorialNext = new Runnable() {
      @Override
      public void run() {
        // Shared by the Next button and page taps. On the last page it closes the tutorial and
        // stores that choice. Otherwise it moves ahead one page, so with 4 pages, page index 1
        // goes to 2 and index 3 closes.
        if (tutorialPager.getCurrentItem() >= (tutorialPager.getAdapter().getCount() - 1)) {
          hideTutorial(true);
        } else {
          tutorialPager.setCurrentItem(tutorialPager.getCurrentItem() + 1);
        }
      }
    };

    tutorialNextButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        tutorialNext.run();
      }
    });

    adapter.setPageListener(new TutorialPagerAdapter.OnPageClickListener() {
      @Override
      public void onPageClick(int index) {
        tutorialNext.run();
      }
    });

    // When the tutorial is not due, the overlay is hidden without changing any stored setting.
    if (!isTutorialDue()) {
      hideTutorial(false);
    }
  }

  @Override
  public void openLayerMenu() {
    // While the tutorial is visible, the menu button acts as a close button, and the choice is
    // stored as if the user had closed it.
    if (tutorialContainer.getVisibility() == View.VISIBLE) {
      hideTutorial(true);
    } else {
      super.openLayerMenu();
    }
  }
  
  protected void setupGradientSeekBar() {
    // The default drawables are saved before any hue binding replaces them.
    seekBarProgressDrawable = seekBar.getProgressDrawable();
    seekBarThumb = seekBar.getThumb();
    hueThumbDrawable = getResources().getDrawable(R.drawable.right_drawer_color_seekbar_thumb);
    
    ViewTreeObserver viewTreeObserver = seekBar.getViewTreeObserver();
    // The gradient needs the slider's real width, so it is built in a layout callback. The
    // listener stays registered until a layout with width > 0 occurs, and is removed after the
    // single successful build.
    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        int width = seekBar.getWidth();
        
        if(width > 0) {
          // Eight colours spread evenly across the width (null positions). CLAMP repeats the end
          // colours outside that span.
          Shader shader = new LinearGradient(0.0F, 0.0F, width, 0.0F, new int[] { Color.BLACK, Color.BLUE, Color.GREEN, Color.CYAN, Color.RED, Color.MAGENTA, Color.YELLOW, Color.WHITE }, null, Shader.TileMode.CLAMP);
          
          // A corner radius of 15 dp in pixels, for example 45 px at a density of 3. All eight
          // entries (x and y for four corners) get the same value.
          int radius = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0F, getResources().getDisplayMetrics());
          float[] radii = new float[8];
          Arrays.fill(radii, radius);
          
          ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
          drawable.getPaint().setShader(shader);
          
          hueProgressDrawable = drawable;
          
          seekBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
      }
    });
  }
  
  // The simple editor has no drawers
  @Override
  public boolean hasOptionsDrawer() {
    // No options drawer is used here.
    return false;
  }

  @Override
  public boolean isMultiTouchDisabled() {
    // Multi-touch is left enabled here.
    return false;
  }
  
  @Override
  protected LayoutFlags handleOption(OptionElement option) {
    // FLIP, TATTOO, ERASE and ZOOM open panels defined in this class. Every other type goes to the
    // base class.
    if(option.type == OptionType.FLIP) {
      showFlipDetails();
      return new LayoutFlags(false, true);
    } else if(option.type == OptionType.TATTOO)  {
      showTattooDetails();
      return new LayoutFlags(false, true);
    } else if(option.type == OptionType.ERASE) {
      showEraseDetails();
      return new LayoutFlags(false, true);
    } else if(option.type == OptionType.ZOOM)  {
      setupZoomSeekBar();
      return new LayoutFlags(false, true);
    }
    
    return super.handleOption(option);
  }
  
  @Override
  protected void setUndoBackground(int drawable) {
    ((ImageView)undoButton).setImageResource(drawable);
  }
  
  protected void setupTattooDetails(View v) {
    TextFitHelper helper = new TextFitHelper();

    // The edit button calls editTattoo directly.
    setupDetailButton((ViewGroup) v.findViewById(R.id.effect_simple_options_details_tattoo_edit), R.drawable.simple_option_tattoo_edit_selector, R.string.effect_edit, helper, new OnClickListener() {
      public void onClick(View view) {
        editTattoo();
      }
    });
    setupDetailButton((ViewGroup) v.findViewById(R.id.effect_simple_options_details_tattoo_reset), R.drawable.simple_option_tattoo_reset_selector, R.string.option_reset, helper, new OnClickListener() {
      public void onClick(View view) {
        // Reset is passed through handleOption as an OptionsDrawer option. Undo is refreshed if
        // the returned flags ask for it.
        LayoutFlags flags = handleOption(OptionsDrawer.RESET);
        if(flags.refreshUndo) {
          refreshUndoState();
        }
      }
    });
    setupDetailButton((ViewGroup) v.findViewById(R.id.effect_simple_options_details_tattoo_delete), R.drawable.simple_option_tattoo_delete_selector, R.string.simple_effect_delete_tattoo, helper, new OnClickListener() {
      public void onClick(View view) {
        // After deleting, the selection is cleared and every panel is hidden. The rest is skipped
        // if the view has already been destroyed (adapter null).
        deleteTattoo();
        if(optionListAdapter != null) {
          optionListAdapter.selectOption(null);
          showDetailView(null);
        }
      }
    });
  }
  
  protected void showEraseDetails() {
    showDetailView(eraseContainer);
  }
  
  protected void showFlipDetails() {
    showDetailView(flipContainer);
  }
  
  protected void showDetailView(View v) {
    // Erase visibility is captured before the panels change, so a mode switch happens only on a
    // transition. For example, showing the flip panel while the erase panel is visible changes to
    // MOVE, and showing the erase panel while it is already visible changes nothing.
    Boolean eraseShown = eraseContainer != null ? Boolean.valueOf(eraseContainer.getVisibility() == View.VISIBLE) : null;
    
    View[] detailViews = {seekBarContainer, filtersContainer, cropsContainer, flipContainer, tattooContainer, eraseContainer};
    for(int i = 0; i < detailViews.length; i++) {
      View detailView = detailViews[i];
      if(detailView != null) {
        // Exactly one panel (or none, when v is null) is left VISIBLE. The others become INVISIBLE
        // rather than GONE, so the detail area keeps its layout space.
        detailView.setVisibility(v == detailView ? View.VISIBLE : View.INVISIBLE);
      }
    }
    
    // Switch the editing mode when the erase panel gets shown or hidden
    if(eraseContainer != null) {
      if(eraseShown && eraseContainer.getVisibility() != View.VISIBLE) {
        changeMode(Mode.MOVE);
      } else if(!eraseShown && eraseContainer.getVisibility() == View.VISIBLE) {
        changeMode(Mode.ERASE);
      }
    }
  }

  protected void showTattooDetails() {
    showDetailView(tattooContainer);
  }

  protected void showTutorial() {
    // Each showing starts from the first page, with no scroll animation.
    tutorialPager.setCurrentItem(0, false);
    tutorialContainer.setVisibility(View.VISIBLE);
  }

  protected void setupProButton(View v) {
    ViewGroup container = (ViewGroup) v.findViewById(R.id.simple_effect_pro_container);
    container.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Tapping the pro container reports a cancelled edit to actionListener when one is set.
        if(actionListener != null) {
          actionListener.onCancelEdit(EffectSimpleFragment.this);
        }
      }
    });
    
    TextFitTextView labelView = (TextFitTextView) v.findViewById(R.id.simple_effect_pro_text);
    // The label is styled and registered with the fragment's shared autoSizer, the same as the
    // menu label.
    applyTextStyle(labelView);
    autoSizer.addView(labelView);
  }
}
