/*
 * Runs the tattoo editor screen, where a base photo carries a stack of tattoo layers that the user
 * moves, erases, adjusts, undoes and finally saves or shares. onCreateView binds the views and
 * listeners, then initEffectView fills the EffectView with the activity's base bitmap and saved
 * layers. Loaded tattoos arrive through the TattooLoadListener callbacks and are kept in
 * pendingImage until the view exists. Options drawer clicks go through handleOption, which binds
 * the layer panel's seek bar to a TattooSliderControl for the chosen property. effectMode (photo
 * or tattoo layer) decides which touches, buttons and options apply, and the busy flag holds off
 * rotate, add, edit, share and the layer menu while a load, rotation or save is running.
 */
package com.mobile.bizo.tattoolibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdHelper;
import com.mobile.bizo.ads.AdmobRewardedAdManager;
import com.mobile.bizo.ads.EventLoggingAdCallback;
import com.mobile.bizo.ads.IAdManager;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.FirebaseHelper;
import com.mobile.bizo.common.LinearProgressFloatConverter;
import com.mobile.bizo.common.Util;
import com.mobile.bizo.undobar.UndoBarController;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as the tattoo load listener, so tattoos it asked for come back here, and as the options
 * filter, so accepts() decides which options the drawer lists for the active layer.
 */
public class EffectFragment extends AbstractEffectFragment implements TattooLoadListener, OptionsDrawer.OptionFilter {

	/**
	 * Assigned in onAttach from the host activity. Rotate, save, share, add, exit, tutorial and
	 * watermark requests are all sent through it.
	 */
	protected EffectActionListener actionListener;

	/**
	 * Opacity that createTattoo gives each new layer and that the opacity reset restores, read
	 * through getDefaultTattooAlpha.
	 */
	private static final float DEFAULT_ALPHA = 0.8f;
	private static final float DEFAULT_SCALE = 1f;
	private static final float DEFAULT_CONTRAST = 1f;
	private static final float DEFAULT_BRIGHTNESS = 1f;
	/**
	 * Brightness reset value; 0 is the middle value of brightnessConverter, whose range runs from
	 * -255 to 255.
	 */
	private static final float NO_OFFSET = 0f;
	/**
	 * Lower end of blurConverter and the blur reset value, so a reset layer still has a small
	 * positive blur radius rather than zero.
	 */
	private static final float MIN_BLUR = 0.01f;

	/**
	 * The zoom factors multiply to 1 (1.5 × 2/3), so one zoom in followed by one zoom out returns
	 * to the same scale, although the two buttons zoom around different centers.
	 */
	private static final float ZOOM_IN_FACTOR = 1.5f;
	private static final float ZOOM_OUT_FACTOR = 2f / 3f;

	/**
	 * A share click within this many milliseconds of lastSaveTime, which is set only after a
	 * successful save, is ignored.
	 */
	protected static final long SAVE_DEBOUNCE_MS = 1000;


	/**
	 * Normally MOVE or ERASE, set through changeMode. saveOrShare briefly sets SAVE or SHARE and
	 * keeps the previous mode in savedMode, and onSaveResult restores it only on success.
	 */
	protected Mode mode = Mode.MOVE;
	protected Mode savedMode;
	/**
	 * PHOTO while the base photo layer is selected, TATTOO while a tattoo layer is selected;
	 * selectLayerWithMode and onTattooReady switch it.
	 */
	protected EffectMode effectMode = EffectMode.PHOTO;
	/**
	 * Set while a tattoo load, photo rotation or save is in progress and cleared by their
	 * callbacks. Rotate, add, edit, share and the layer menu do nothing while it is set.
	 */
	protected boolean busy;
	/**
	 * Base touch and tattoo touch are exclusive: enabling one turns the other off, so only the
	 * photo or only the tattoos react to gestures.
	 */
	private void setEffectTouchEnabled(boolean enabled) { effectView.setBaseTouchEnabled(enabled); effectView.setTattooTouchEnabled(!enabled); }
	/**
	 * busy is set before the request and cleared in the callback after either the refresh or the
	 * error toast, so a second rotation cannot start while one is pending.
	 */
	private void rotatePhoto(RotateBitmapTask.RotationAngle angle) {
		busy = true;
		actionListener.onRotate(this, angle, new ResultCallback() {
			@Override public void onResult(boolean success) {
				if (success) refreshAfterRotate(); else Toast.makeText(getActivity(), "Error while rotating photo", Toast.LENGTH_SHORT).show(); busy = false; } }); }
	/**
	 * The base photo's bitmap info as held by the main activity; getBaseBitmap reads the bitmap
	 * from it and returns null when no info exists.
	 */
	private BitmapInfo getBitmapInfo() { return getMainActivity().getBaseBitmapInfo(); }
	/**
	 * Set once commitPendingEffect hands a tattoo to the activity; after that showTutorial skips
	 * the second tutorial part.
	 */
	protected boolean savedFlag;
	protected android.widget.SeekBar eraserSizeBar;
	/**
	 * Maps the eraser bar's 0..100 progress to an erase radius between a third of getEraseRadius
	 * and 2.5 times it.
	 */
	protected LinearProgressFloatConverter eraserConverter;
	/**
	 * Each holds the bar currently shown for a delete or reset, and the bar's own listener sets it
	 * back to null once it is undone, cleared or hidden.
	 */
	protected UndoBarController.UndoBar deleteUndoBar, resetUndoBar;
	/**
	 * Id of the layer that a reset replaced, kept while the reset can still be undone so that
	 * nextFreeLayerId does not hand it out. It is -1 when no reset is pending.
	 */
	protected int savedLayerId = -1;
	protected int labelColor, disabledLabelColor;
	// Keeps the parent from intercepting touches while the view is being dragged
	private void attachTouchInterceptor(View view) { 
		// Asks the parent not to intercept from ACTION_DOWN until ACTION_UP or ACTION_CANCEL, then
		// passes the event to the view's own onTouchEvent so the list or bar still handles it
		// normally.
		view.setOnTouchListener(new View.OnTouchListener() { @Override public boolean onTouch(View view, MotionEvent motionEvent) {
			switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN: view.getParent().requestDisallowInterceptTouchEvent(true); break;
				case MotionEvent.ACTION_CANCEL: case MotionEvent.ACTION_UP: view.getParent().requestDisallowInterceptTouchEvent(false); break; 
				default: break; }
			return view.onTouchEvent(motionEvent); } }); }
	private OptionsDrawer getOptionMenu() { return getMainActivity().getRightDrawerHelper(); }
	private EditorDrawer getLayerPanel() { return getMainActivity().getEditorDrawer(); }
	/**
	 * Closes both the right options drawer and the layer editor panel.
	 */
	protected void closeMenus() { getOptionMenu().close(); getLayerPanel().close(); }
	/**
	 * SystemClock.elapsedRealtime of the last successful save. It is monotonic, so wall-clock
	 * changes do not affect the share debounce.
	 */
	protected long lastSaveTime;
	/**
	 * A tattoo delivered before the fragment had an activity or an EffectView. onCreateView passes
	 * it back to onTattooLoaded once the view is built.
	 */
	protected TattooItem pendingImage;
	protected TextFitTextView moveLabel, eraseLabel, undoLabel;
	/**
	 * dismissUndoBar accepts a null bar, so this works whether or not either bar is showing.
	 */
	protected void cancelUndoBars() { dismissUndoBar(deleteUndoBar); dismissUndoBar(resetUndoBar); }
	protected void setUndoLabel(String text) { undoLabel.setText(text); }
	/**
	 * Per-instance flags so that each "Session" usage event is sent at most once per fragment. The
	 * "Unique" events are guarded by flags that UsageManager persists.
	 */
	protected boolean deleteUsedInSession, undoUsedInSession, layerSwitchUsedInSession;
	protected AlertDialog watermarkDialog;
	/**
	 * Set when the watermark is tapped. When the pro dialog is later dismissed and the watermark
	 * still applies, the rewarded-ad removal dialog is offered.
	 */
	protected boolean watermarkPending;


	/**
	 * Fits the lower-button and mode labels to their space. undoLabel is added as a linked view
	 * because its text changes at runtime.
	 */
	protected TextFitHelper autoSizer = new TextFitHelper();
	/**
	 * Upper bound for nextFreeLayerId's search and for the saved-layer count that addTattoo
	 * checks.
	 */
	public static final int MAX_TATTOO_LAYERS = 12;
	protected ViewGroup rootView;
	protected EffectView effectView;
	protected View optionsButton, moveButton, eraseButton, undoButton;
	protected LowerButton shareButton, deleteButton, editButton, addButton;
	protected EraseImagePreview erasePreview; 
	protected LinearLayout erasePreviewContainer;
	protected ImageView zoomInButton, zoomOutButton;

	/**
	 * Shared by the width and height sliders. Their reset sets DEFAULT_SCALE, which is 1, the
	 * converter's middle argument.
	 */
	protected LinearProgressFloatConverter sizeConverter = new LinearProgressFloatConverter(0.25f, 1f, 3f);
	protected LinearProgressFloatConverter contrastConverter = new LinearProgressFloatConverter(0f, 1f, 5f);
	/**
	 * The brightness reset value NO_OFFSET is 0, the middle argument here, so a reset puts the
	 * slider at its midpoint.
	 */
	protected LinearProgressFloatConverter brightnessConverter = new LinearProgressFloatConverter(-255f, 0f, 255f);
	/**
	 * Starts at MIN_BLUR, the same value the blur reset applies.
	 */
	protected LinearProgressFloatConverter blurConverter = new LinearProgressFloatConverter(MIN_BLUR, 5f, 12.5f);

	/**
	 * Editor modes with stable integer ids; fromId returns null for an id no constant uses.
	 */
	public static enum Mode {
		MOVE(0), ERASE(1), SAVE(2), SHARE(3);
		private int id;
		private Mode(int id) { this.id = id; }
		public int getId() { return id; }
		public static Mode fromId(int id) { for (Mode e : values()) if (id == e.getId()) return e; return null; } }

	protected static enum EffectMode { PHOTO, TATTOO }

	/**
	 * Groups one lower-bar button's container, icon and caption. The click listener goes on the
	 * container, so taps on the icon or the label both count.
	 */
	protected static class LowerButton {
		public LowerButton(ViewGroup group, View icon, TextFitTextView label) { this.group = group; this.icon = icon; this.label = label; }
		public final ViewGroup group; public final View icon; public final TextFitTextView label; }

	/**
	 * Result of handling an option: refreshList opens the layer panel titled with the option's
	 * name, and refreshUndo refreshes the undo button.
	 */
	protected static class LayoutFlags {
		public LayoutFlags(boolean refreshList, boolean refreshUndo) { this.refreshList = refreshList; this.refreshUndo = refreshUndo; }
		public final boolean refreshList, refreshUndo; }

	/**
	 * Slider contract used by bindControl: onStartTracking receives how many drags came before,
	 * getProgress reads the layer's value for syncing, onProgressChanged writes it back, and
	 * onReset restores the default.
	 */
	protected static interface TattooSliderControl {
		public void onStartTracking(SeekBar seekBar, int count);
		public void onReset();
		public int getProgress(SeekBar seekBar);
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser); }

	public static interface ResultCallback {
		public void onResult(boolean success); }

	/**
	 * Rewarded-ad managers used to remove the watermark. The list stays empty unless initAds found
	 * the watermark showing, and the lifecycle callbacks forward to each entry.
	 */
	protected List<AbstractAdManager> adManagers = new ArrayList<AbstractAdManager>();

	/**
	 * Implemented by the host activity, as onAttach enforces. Every navigation, save and rotation
	 * goes through these calls.
	 */
	public static interface EffectActionListener {
		public void onCancelEdit(EffectFragment fragment);
		public void onExit(EffectFragment fragment);
		public void onShowTutorial(EffectFragment fragment, TutorialManager.TutorialPart part);
		public void onWatermarkClick(EffectFragment fragment);
		public void onShare(EffectFragment fragment);
		public void onRate(EffectFragment fragment);
		public void onRotate(EffectFragment fragment, RotateBitmapTask.RotationAngle angle, ResultCallback resultCallback);
		public void onLayerMenu(EffectFragment fragment);
		public void onSave(EffectFragment fragment, boolean share, Matrix imageMatrix, EffectFilter filter, CropType crop, SaveListener watermark, ResultCallback callback);
		public void onAddTattoo(EffectFragment fragment); }

	/**
	 * The first tutorial part is requested only on a fresh start, not when the fragment is
	 * recreated from saved state.
	 */
	@Override public void onActivityCreated(Bundle bundle) { super.onActivityCreated(bundle); if (bundle == null) showTutorial(TutorialManager.TutorialPart.FIRST); }
	/**
	 * The host activity must implement EffectActionListener. Any other activity makes attach fail
	 * with a ClassCastException that names the activity.
	 */
	@Override public void onAttach(Activity activity) { super.onAttach(activity); try { this.actionListener = (EffectActionListener)activity; } catch (ClassCastException e) { throw new ClassCastException(activity.toString() + " must implement OnEffectActionSelectedCallback"); } }
	@Override public void onCreate(Bundle bundle) { super.onCreate(bundle); setHasOptionsMenu(true); }

	/**
	 * The order matters: views are found and listeners attached before initEffectView loads the
	 * base bitmap and layers, the mode and tab state is applied next, then the panel and option
	 * lists are wired, and only then is any pending tattoo delivered.
	 */
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(getLayoutRes(), container, false);

		labelColor = getResources().getColor(R.color.effect_labels_color);
		disabledLabelColor = getResources().getColor(R.color.effect_labels_disabled_color);

		this.rootView = (ViewGroup)rootView;
		this.effectView = (EffectView)rootView.findViewById(R.id.effect_image);
		this.erasePreview = (EraseImagePreview)rootView.findViewById(R.id.effect_erase_preview);
		this.erasePreviewContainer = (LinearLayout)rootView.findViewById(R.id.effect_erase_preview_container);

		// The last erase point as fractions of the effect view's width and height. onPointMoved
		// writes it and the preview's draw callback reads it.
		final PointF eraseCenter = new PointF();
		erasePreview.setDrawCallback(new EraseImagePreview.DrawCallback() {
			@SuppressLint("WrongCall")
			@Override public void draw(Canvas canvas) {
				// Draws the effect view shifted so that the erase point is centered in the preview
				canvas.save();
				// Example: eraseCenter (0.5, 0.5), a 1000x800 effect view and a 200x200 preview
				// give a translation of (-400, -300), so view point (500, 400) lands on preview
				// point (100, 100), its center.
				float x = -eraseCenter.x * effectView.getWidth(), y = -eraseCenter.y * effectView.getHeight();
				canvas.translate(x + erasePreview.getWidth() / 2, y + erasePreview.getHeight() / 2);
				effectView.onDraw(canvas);
				canvas.restore(); } });

		// A touch on the base photo can change what undo offers, so the undo button is refreshed
		// on each touch down.
		effectView.setBaseActionListener(new BaseEffectView.BaseActionListener() { @Override public void onTouchDown() { refreshUndoState(); } });
		effectView.setActionListener(new EffectView.TouchActionListener() {
			@Override public void onPointMoved(float x, float y) {
				eraseCenter.set(x, y);
				// Only touches in the upper half move the preview, to the side away from the
				// finger: x below 0.45 puts it right, x above 0.55 puts it left, and between the
				// two the current side is kept.
				if (y < 0.5f) {
					if (x < 0.45f) erasePreviewContainer.setGravity(Gravity.RIGHT);
					else if (x > 0.55f) erasePreviewContainer.setGravity(Gravity.LEFT); }
				erasePreview.invalidate(); }
			// The magnifier preview is visible only between touch down and touch up.
			@Override public void onTouchDown() { refreshUndoState(); erasePreview.setVisibility(View.VISIBLE); }
			@Override public void onTouchUp() { erasePreview.setVisibility(View.GONE); }
			// Removes the current tattoo through showDeleteUndo(true), so undoing it re-inserts
			// the layer together with an add action on its history, then sends the unique and
			// session usage events at most once each.
			@Override public void onEditFinished() { cancelUndoBars(); showDeleteUndo(true); if (!UsageManager.isUndoAddTattooLogged(getActivity())) { MainActivity.sendTattooStatEvent(getActivity(), "Usage", "Unique", "UndoAddTattoo", 1); UsageManager.setUndoAddTattooLogged(getActivity(), true); } if (!undoUsedInSession) { MainActivity.sendTattooStatEvent(getActivity(), "Usage", "Session", "UndoAddTattoo", 1); undoUsedInSession = true; } }
			// Records the transform before the drag starts, so one undo returns the layer to where
			// it was before the whole drag.
			@Override public void onDragStart() { EffectEditorModel tattoo = effectView.getCurrentTattoo(); if (tattoo != null) tattoo.pushTransformAction(); refreshUndoState(); } });
		// The layer's scale limit and the starting eraser size come from overridable getters, so
		// subclasses can change them.
		effectView.setMinScaleMult(getMinScaleMult());
		effectView.setEraseRadius(getEraseRadius());

		this.optionsButton = rootView.findViewById(R.id.effect_options);
		this.moveButton = rootView.findViewById(R.id.effect_move);
		this.eraseButton = rootView.findViewById(R.id.effect_erase);
		this.undoButton = rootView.findViewById(R.id.effect_undo);
		this.zoomInButton = (ImageView)rootView.findViewById(R.id.effect_zoom_in);
		this.zoomOutButton = (ImageView)rootView.findViewById(R.id.effect_zoom_out);
		this.moveLabel = (TextFitTextView)rootView.findViewById(R.id.effect_move_text);
		this.eraseLabel = (TextFitTextView)rootView.findViewById(R.id.effect_erase_text);
		this.undoLabel = (TextFitTextView)rootView.findViewById(R.id.effect_undo_text);
		// Done before the lower buttons are built so the watermark views exist when their
		// visibility is first updated.
		setupWatermark(rootView);
		// Ignores share clicks shortly after a finished save
		this.shareButton = createLowerButton(rootView, R.id.effect_share, getShareSelector(), getString(R.string.menu_save) + " / " + getString(R.string.menu_share), new View.OnClickListener() { @Override public void onClick(View v) { long currentTime = SystemClock.elapsedRealtime(); boolean debounce = currentTime - lastSaveTime < SAVE_DEBOUNCE_MS; if (!busy && !debounce) saveOrShare(true); } });
		this.deleteButton = createLowerButton(rootView, R.id.effect_delete, getDeleteSelector(), getString(R.string.effect_tattoo_delete), new View.OnClickListener() { @Override public void onClick(View v) { deleteTattoo(); } });
		this.editButton = createLowerButton(rootView, R.id.effect_edit, R.drawable.effect_edit_selector, getString(R.string.effect_edit), new View.OnClickListener() { @Override public void onClick(View v) { editTattoo(); } });
		this.addButton = createLowerButton(rootView, R.id.effect_add, R.drawable.effect_add_picture_selector, getString(R.string.option_add_tattoo), new View.OnClickListener() { @Override public void onClick(View v) { addTattoo(); } });
		// The move and erase labels may be absent from the layout, so each is styled and
		// auto-sized only if it is found.
		if (moveLabel != null) { applyTextStyle(moveLabel); autoSizer.addView(moveLabel); }
		if (eraseLabel != null) { applyTextStyle(eraseLabel); autoSizer.addView(eraseLabel); }
		autoSizer.addLinkedView(undoLabel);

		eraserSizeBar = (SeekBar)rootView.findViewById(R.id.effect_eraser_size_bar); 
		eraserSizeBar.setMax(100);
		// Example: on a 1080-pixel-wide screen getEraseRadius is 90, so the bar spans radii from
		// 30 through 90 up to 225.
		eraserConverter = new LinearProgressFloatConverter(getEraseRadius() / 3f, getEraseRadius(), getEraseRadius() * 2.5f);
		// The bar starts at the position that matches the view's current radius, set just above
		// from getEraseRadius.
		eraserSizeBar.setProgress(eraserConverter.valueToProgress(effectView.getEraseRadius(), eraserSizeBar.getMax()));
		eraserSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// The eraser size preview is shown on the photo only while the bar is being dragged.
			@Override public void onStopTrackingTouch(SeekBar seekBar) { effectView.setShowEraserPreview(false); }
			@Override public void onStartTrackingTouch(SeekBar seekBar) { effectView.setShowEraserPreview(true); }
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { effectView.setEraseRadius(eraserConverter.progressToValue(progress, seekBar.getMax())); } });

		// Event listeners		
		if (optionsButton != null) optionsButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { getOptionMenu().open(); } });
		if (moveButton != null) moveButton.setOnClickListener(new View.OnClickListener() {  @Override public void onClick(View v) { moveMode(); }  });
		if (eraseButton != null) eraseButton.setOnClickListener(new View.OnClickListener() {  @Override public void onClick(View v) { eraseMode(); }  });
		undoButton.setOnClickListener(new View.OnClickListener() {  @Override public void onClick(View v) { undoLastAction(); }  });

		zoomInButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { effectView.zoomAroundImageCenter(ZOOM_IN_FACTOR); } });
		zoomOutButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { effectView.zoomToCenter(ZOOM_OUT_FACTOR); } });

		// A null tattoo means no new layer is added; initEffectView creates a default layer only
		// when no saved layers exist.
		initEffectView(null);

		// Mode handling
		setEffectMode(effectMode);
		updateModeButtons();
		updateTabs(isPhotoMode());

		// When restored from saved state, the first filter and crop entries are not force-checked,
		// which keeps the restored selection.
		setupPanelListeners(savedInstanceState != null);
		setupOptionList();

		// Activating loaded tattoo
		onTattooLoaded(pendingImage);

		return rootView; }


	protected void setupOptionList() {
		ListView optionView = getOptionMenu().getOptionsList();
		// The options list sits in a drawer, so the parent is kept from stealing vertical scrolls.
		attachTouchInterceptor(optionView);
		optionView.setOnItemClickListener(new OptionClickHandler()); }

	private class OptionClickHandler implements AdapterView.OnItemClickListener {
		@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Clicks are ignored once the activity is gone or the fragment is being removed.
			// Otherwise the blocked ad request runs first, even for a separator row.
			if (getMainActivity() == null || isRemoving()) return;
			getMainActivity().showBlockedAd("effect");
			OptionElement option = (OptionElement) parent.getItemAtPosition(position);
			if (option.type == OptionElement.OptionType.SEPARATOR) return;
			logMessage("effect optionClicked=" + option.type.toString());
			UsageManager.logOptionClicked(getMainActivity(), option.type);
			getOptionMenu().close();
			// The drawer is closed before the option runs, so an option that opens the layer panel
			// does not leave both drawers open.
			LayoutFlags result = handleOption(option);
			if (result.refreshUndo) refreshUndoState();
			// The layer panel is titled with the option's name before it opens, so its header
			// matches the control it now shows.
			if (result.refreshList) { getLayerPanel().setTitle(getString(option.nameResId)); getLayerPanel().open(); } } }

	/**
	 * refreshList starts as true and most branches set it to whether the option came from the
	 * upper row. FILTERS and CROP keep it true so the panel always opens, and direct actions such
	 * as flip, reset, rotate and share set it false. refreshUndo is true only for upper-row
	 * options, apart from types handled by layoutFlags.
	 */
	protected LayoutFlags handleOption(OptionElement option) {
		boolean fromUpper = option.layoutType == OptionElement.LayoutType.UPPER_ROW; boolean refresh = true; boolean refreshUndo = option.layoutType == OptionElement.LayoutType.UPPER_ROW;
		OptionElement.OptionType type = option.type;
		if (type == OptionElement.OptionType.LAYERS) { getLayerPanel().showLayers(); refresh = fromUpper; }
		else if (type == OptionElement.OptionType.ADD_TATTOO) { addTattoo(); refresh = false; }
		else if (type == OptionElement.OptionType.OPACITY) { bindOpacityControl(); refresh = fromUpper; }
		else if (type == OptionElement.OptionType.HEIGHT) { bindHeightControl(); refresh = fromUpper; }
		else if (type == OptionElement.OptionType.WIDTH) { bindWidthControl(); refresh = fromUpper; }
		else if (type == OptionElement.OptionType.FLIP_HORIZONTAL) { if (effectView.flipHorizontal()) effectView.getCurrentTattoo().pushFlipHorizontalAction(); refresh = false; }
		else if (type == OptionElement.OptionType.FLIP_VERTICAL) { if (effectView.flipVertical()) effectView.getCurrentTattoo().pushFlipVerticalAction(); refresh = false; }
		else if (type == OptionElement.OptionType.COLOR) { bindColorControl(); refresh = fromUpper; }
		else if (type == OptionElement.OptionType.BLUR) { bindBlurControl(); refresh = fromUpper; }
		else if (type == OptionElement.OptionType.CONTRAST) { bindContrastControl(); refresh = fromUpper; }
		else if (type == OptionElement.OptionType.BRIGHTNESS) { bindBrightnessControl(); refresh = fromUpper; }
		else if (type == OptionElement.OptionType.RESET) { cancelUndoBars(); showResetUndo(); refresh = false; }
		else if (type == OptionElement.OptionType.ROTATE_CCW || type == OptionElement.OptionType.ROTATE_CW) {
			// Counter-clockwise maps to a 270-degree rotation and clockwise to 90 degrees. While
			// busy the click is dropped, but the panel still stays closed.
			if (!busy) rotatePhoto(type == OptionElement.OptionType.ROTATE_CCW ? RotateBitmapTask.RotationAngle.ANGLE_270 : RotateBitmapTask.RotationAngle.ANGLE_90);
			refresh = false; }
		else if (type == OptionElement.OptionType.FILTERS) { openFilters(); }
		else if (type == OptionElement.OptionType.CROP) { openCrop(); }
		else if (type == OptionElement.OptionType.MENU) { openLayerMenu(); refresh = fromUpper; }
		else if (type == OptionElement.OptionType.RATE) { actionListener.onRate(this); refresh = fromUpper; }
		else if (type == OptionElement.OptionType.SHARE) { actionListener.onShare(this); refresh = false; }
		else {
			// Types not handled above go to layoutFlags, which subclasses can override to handle
			// their own options.
			LayoutFlags flags = layoutFlags(option);
			refresh = flags.refreshList;
			refreshUndo = flags.refreshUndo; }
		return new LayoutFlags(refresh, refreshUndo); }

	/**
	 * Both flags follow whether the option sits in the upper row: true for upper-row options,
	 * false for all others.
	 */
	protected LayoutFlags layoutFlags(OptionElement option) {
		return new LayoutFlags(option.layoutType == OptionElement.LayoutType.UPPER_ROW, option.layoutType == OptionElement.LayoutType.UPPER_ROW); }

	/**
	 * firstTouch makes one undo entry per binding: the first drag or the reset pushes the current
	 * transparency, and later drags on the same binding add none. Opening the option again creates
	 * a new control, so the next change is recorded again.
	 */
	protected void bindOpacityControl() {
		bindSeekBar(new TattooSliderControl() {
			private boolean firstTouch = true;
			private void applyOnce() { if (firstTouch) { firstTouch = false; EffectEditorModel tattoo = effectView.getCurrentTattoo(); if (tattoo != null) tattoo.pushTransparencyAction(); refreshUndoState(); } }
			@Override public void onStartTracking(SeekBar seekBar, int count) { applyOnce(); }
			@Override public void onReset() { applyOnce(); effectView.setTattooTransparency(getDefaultTattooAlpha()); }
			// Example: transparency 0.8 on a bar with max 100 gives progress 80.
			@Override public int getProgress(SeekBar seekBar) { return (int)(effectView.getCurrentTattoo().getTransparency() * seekBar.getMax()); }
			// Transparency is progress / 100, so it spans 0..1 when the bar's max is 100.
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { effectView.setTattooTransparency(progress / 100f); } }); }

	/**
	 * Same once-per-binding undo pattern as opacity, pushing the width before the first change.
	 * Reset applies DEFAULT_SCALE.
	 */
	protected void bindWidthControl() {
		bindSeekBar(new TattooSliderControl() {
			private boolean firstTouch = true;
			private void applyOnce() { if (firstTouch) { firstTouch = false; EffectEditorModel tattoo = effectView.getCurrentTattoo(); if (tattoo != null) tattoo.pushWidthAction(); refreshUndoState(); } }
			@Override public void onStartTracking(SeekBar seekBar, int count) { applyOnce(); }
			@Override public void onReset() { applyOnce(); effectView.setTattooWidth(DEFAULT_SCALE); }
			// Reads the current tattoo without a null check; syncSeekBar calls it only after
			// confirming a current tattoo exists.
			@Override public int getProgress(SeekBar seekBar) { return sizeConverter.valueToProgress(effectView.getCurrentTattoo().getWidth(), seekBar.getMax()); }
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { effectView.setTattooWidth(sizeConverter.progressToValue(progress, seekBar.getMax())); } }); }

	protected void bindHeightControl() {
		bindSeekBar(new TattooSliderControl() {
			private boolean firstTouch = true;
			private void applyOnce() { if (firstTouch) { firstTouch = false; EffectEditorModel tattoo = effectView.getCurrentTattoo(); if (tattoo != null) tattoo.pushHeightAction(); refreshUndoState(); } }
			@Override public void onStartTracking(SeekBar seekBar, int count) { applyOnce(); }
			@Override public void onReset() { applyOnce(); effectView.setTattooHeight(DEFAULT_SCALE); }
			@Override public int getProgress(SeekBar seekBar) { return sizeConverter.valueToProgress(effectView.getCurrentTattoo().getHeight(), seekBar.getMax()); }
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { effectView.setTattooHeight(sizeConverter.progressToValue(progress, seekBar.getMax())); } }); }

	/**
	 * Binds through bindSeekBarControl so the panel shows its color bar instead of the plain
	 * slider. Reset restores a white multiplier and a black offset.
	 */
	protected void bindColorControl() {
		bindSeekBarControl(new TattooSliderControl() {
			private boolean firstTouch = true;
			private void applyOnce() { if (firstTouch) { firstTouch = false; EffectEditorModel tattoo = effectView.getCurrentTattoo(); if (tattoo != null) tattoo.pushColorAction(); refreshUndoState(); } }
			@Override public void onStartTracking(SeekBar seekBar, int count) { applyOnce(); }
			@Override public void onReset() { applyOnce(); effectView.setTattooColors(Color.WHITE, Color.BLACK); }
			@Override public int getProgress(SeekBar seekBar) {
				EffectEditorModel tattoo = effectView.getCurrentTattoo();
				// The bar position reflects the multiplier for colored layers and the offset for
				// other layers, matching the channel that onProgressChanged writes.
				int color = tattoo.isColored() ? tattoo.getMulColor() : tattoo.getAddColor();
				return getLayerPanel().getColorConverter().valueToProgress(color, seekBar.getMax()); }
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				EffectEditorModel tattoo = effectView.getCurrentTattoo();
				if (tattoo != null) {
					int color = getLayerPanel().getColorConverter().progressToValue(progress, seekBar.getMax());
					// Colored layers take the chosen color as multiplier with a black offset.
					// Other layers take it as offset with a black multiplier.
					int mulColor = tattoo.isColored() ? color : Color.BLACK;
					int addColor = tattoo.isColored() ? Color.BLACK : color;
					effectView.setTattooColors(mulColor, addColor); } } }); }

	/**
	 * Blur slider with the once-per-binding undo push; reset applies MIN_BLUR.
	 */
	protected void bindBlurControl() {
		bindSeekBar(new TattooSliderControl() {
			private boolean firstTouch = true;
			private void applyOnce() { if (firstTouch) { firstTouch = false; EffectEditorModel tattoo = effectView.getCurrentTattoo(); if (tattoo != null) tattoo.pushBlurAction(); refreshUndoState(); } }
			@Override public void onStartTracking(SeekBar seekBar, int count) { applyOnce(); }
			@Override public void onReset() { applyOnce(); effectView.setTattooBlur(MIN_BLUR); }
			@Override public int getProgress(SeekBar seekBar) { return blurConverter.valueToProgress(effectView.getCurrentTattoo().getBlurRadius(), seekBar.getMax()); }
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { effectView.setTattooBlur(blurConverter.progressToValue(progress, seekBar.getMax())); } }); }

	/**
	 * Contrast slider with the same undo pattern. accepts() lists this option only for colored
	 * tattoo layers.
	 */
	protected void bindContrastControl() {
		bindSeekBar(new TattooSliderControl() {
			private boolean firstTouch = true;
			private void applyOnce() { if (firstTouch) { firstTouch = false; EffectEditorModel tattoo = effectView.getCurrentTattoo(); if (tattoo != null) tattoo.pushContrastAction(); refreshUndoState(); } }
			@Override public void onStartTracking(SeekBar seekBar, int count) { applyOnce(); }
			@Override public void onReset() { applyOnce(); effectView.setTattooContrast(DEFAULT_CONTRAST); }
			@Override public int getProgress(SeekBar seekBar) { return contrastConverter.valueToProgress(effectView.getCurrentTattoo().getContrast(), seekBar.getMax()); }
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { effectView.setTattooContrast(contrastConverter.progressToValue(progress, seekBar.getMax())); } }); }

	/**
	 * Brightness slider with the same undo pattern. The reset applies NO_OFFSET, which puts the
	 * bar in the middle of the -255..255 range.
	 */
	protected void bindBrightnessControl() {
		bindSeekBar(new TattooSliderControl() {
			private boolean firstTouch = true;
			private void applyOnce() { if (firstTouch) { firstTouch = false; EffectEditorModel tattoo = effectView.getCurrentTattoo(); if (tattoo != null) tattoo.pushBrightnessAction(); refreshUndoState(); } }
			@Override public void onStartTracking(SeekBar seekBar, int count) { applyOnce(); }
			@Override public void onReset() { applyOnce(); effectView.setTattooBrightness(NO_OFFSET); }
			@Override public int getProgress(SeekBar seekBar) { return brightnessConverter.valueToProgress(effectView.getCurrentTattoo().getBrightness(), seekBar.getMax()); }
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { effectView.setTattooBrightness(brightnessConverter.progressToValue(progress, seekBar.getMax())); } }); }

	/**
	 * Both variants first detach the previous control from the shared panel bar, switch the panel
	 * to the color bar or the standard bar, then attach the new control with the panel's reset
	 * button.
	 */
	protected void bindSeekBarControl(TattooSliderControl control) { getLayerPanel().getSeekBar().setOnSeekBarChangeListener(null); getLayerPanel().showColorSeekBar(); bindSeekBarWithButton(control); }
	protected void bindSeekBar(TattooSliderControl control) { getLayerPanel().getSeekBar().setOnSeekBarChangeListener(null); getLayerPanel().showOpacitySeekBar(); bindSeekBarWithButton(control); }	
	protected void bindSeekBarWithButton(TattooSliderControl control) { bindControl(control, getLayerPanel().getSeekBar(), getLayerPanel().getResetButton()); }

	protected void setupPanelListeners(boolean recreate) {
		// An entry without an index is the photo layer, so the photo is selected; otherwise its
		// index picks the tattoo layer. The switch is logged once ever and once per session.
		getLayerPanel().getLayersList().setOnItemClickListener(new AdapterView.OnItemClickListener() { @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			BitmapEntry entry = (BitmapEntry)parent.getItemAtPosition(position);
			getLayerPanel().close();
			selectLayer(!entry.hasIndex, entry.index);
			if (!UsageManager.isLayerSwitchLogged(getActivity())) { MainActivity.sendTattooStatEvent(getActivity(), "Usage", "Unique", "SwitchLayer", 1); UsageManager.setLayerSwitchLogged(getActivity(), true); }
			if (!layerSwitchUsedInSession) { MainActivity.sendTattooStatEvent(getActivity(), "Usage", "Session", "SwitchLayer", 1); layerSwitchUsedInSession = true; } } });

		ListView filterList = getLayerPanel().getFiltersList();
		filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() { @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			EffectFilter filter = (EffectFilter)parent.getItemAtPosition(position);
			setFilterArg(filter); } });
		// On a fresh start the first filter and crop entries are checked as the defaults.
		if (!recreate) filterList.setItemChecked(0, true);

		ListView cropList = getLayerPanel().getCropsList();
		cropList.setOnItemClickListener(new AdapterView.OnItemClickListener() { @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			CropType crop = (CropType)parent.getItemAtPosition(position);
			applyCrop(crop); } });
		if (!recreate) cropList.setItemChecked(0, true);


		// The panel's slider keeps horizontal drags from being taken over by the drawer.
		attachTouchInterceptor(getLayerPanel().getSeekBar());
	}
	
	/**
	 * trackCount counts the drags started on this binding and is passed to onStartTracking before
	 * it is incremented, so the first drag sees 0.
	 */
	protected void bindControl(final TattooSliderControl control, final SeekBar bar, final View reset) { 
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			private int trackCount = 0;
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { control.onProgressChanged(seekBar, progress, fromUser); }
			@Override public void onStartTrackingTouch(SeekBar seekBar) { control.onStartTracking(seekBar, trackCount); ++trackCount; }
			@Override public void onStopTrackingTouch(SeekBar seekBar) { } });

		// Runs after the new listener is attached. SeekBar.setProgress reports a changed value to
		// it with fromUser false, which re-applies the value that was just read.
		syncSeekBar(bar, control);
		if (reset != null) reset.setOnClickListener(new View.OnClickListener() {
			// Resetting applies the default to the layer, then moves the bar to match it.
			@Override public void onClick(View v) { control.onReset(); syncSeekBar(bar, control); } }); }

	protected void syncSeekBar(SeekBar bar, TattooSliderControl control) {
		// Skipped when there is no bar, no view or no selected tattoo, since the getProgress
		// implementations read the current tattoo directly.
		if (bar != null && effectView != null && effectView.getCurrentTattoo() != null) bar.setProgress(control.getProgress(bar)); }

	protected int getLayoutRes() { return R.layout.effect_activity; }

	/**
	 * Marks the editor busy until the load ends in onTattooLoaded or onTattooLoadFailed.
	 */
	@Override public void onTattooLoading(TattooItem tattoo) { busy = true; }

	@Override public synchronized void onTattooLoaded(TattooItem tattoo) {
		// Synchronized with initEffectView. A load that arrives before the view exists, or a null
		// tattoo, is stored as pending. Otherwise an edit index above 0 replaces that layer and
		// any other value adds a new one; busy is cleared, and the second tutorial part is
		// requested when the view holds exactly two layers.
		if (this.getActivity() == null || effectView == null || tattoo == null) { pendingImage = tattoo; }
		else { if (getEditLayerIndexArg() > 0) restoreTattoo(getEditLayerIndexArg(), tattoo); else initEffectView(tattoo); fadeOut(); busy = false; if (effectView.getTattoosCount() == 2) showTutorial(TutorialManager.TutorialPart.SECOND); pendingImage = null; } }

	/**
	 * Clears busy so the editor accepts input again after the error toast.
	 */
	@Override public void onTattooLoadFailed(TattooItem tattoo) { Toast.makeText(getActivity(), "Error while loading tattoo", Toast.LENGTH_SHORT).show(); busy = false; }
	/**
	 * The tutorial shows when enabled in settings or when it has not yet been recorded as shown.
	 */
	protected boolean shouldShowTutorial() { return SettingsFragment.isTutorialEnabled(getActivity()) || !UsageManager.isTutorialShown(getContext()); }

	@Override public void onProDialogDismissed(ProDialogFragment dialog) {
		super.onProDialogDismissed(dialog);
		// Handles a watermark tap made before the pro dialog: the removal offer appears only if
		// the watermark still applies after the dialog closes.
		if (watermarkPending) { watermarkPending = false; if (shouldShowWatermark()) showWatermarkRemoveDialog(); } }

	/**
	 * Returns false without showing anything when the watermark is not needed or no rewarded ad is
	 * available. A granted reward marks the watermark removed and hides it at once.
	 */
	protected boolean showWatermarkRemoveDialog() {
		if (!shouldShowWatermark()) return false;
		IAdManager ad = AdHelper.getFirstAvailableAd(getAdsArray());
		if (ad == null) return false;
		watermarkDialog = new AlertDialog.Builder(getContext()).setMessage(R.string.watermark_remove_info).
			setPositiveButton(R.string.watermark_remove_confirm, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) { AdHelper.showFirstAvailableAd(new EventLoggingAdCallback(EffectFragment.this.getContext(), "watermark") { @Override public void onRewardGranted(IAdManager rewardAdManager) {
					UsageManager.setWatermarkRemoved(EffectFragment.this.getContext(), true); updateWatermarkVisibility(); } }, getAdsArray()); } } ).
			setNegativeButton(android.R.string.cancel, null).show();
		return true; }

	/**
	 * The bar is styled after show() is called.
	 */
	protected void showUndoBar(UndoBarController.UndoBar undoBar) { undoBar.show(); styleUndoBar(undoBar); }
	/**
	 * A null bar makes clear() throw a NullPointerException, which is caught and reported as
	 * false.
	 */
	protected boolean dismissUndoBar(UndoBarController.UndoBar undoBar) { try { undoBar.clear(); return true; } catch (NullPointerException e) { return false; } }
	protected void showDeleteUndo(final boolean addAction) {
		// The index is captured before removal so that undo re-inserts the layer at its old
		// position.
		final int activeIndex = effectView.getActiveTattooIndex();
		// removeCurrentTattoo returns null when only the photo layer remains; then no undo bar is
		// created.
		final EffectEditorModel oldTattoo = removeCurrentTattoo();
		if (oldTattoo != null) {
			deleteUndoBar = new UndoBarController.UndoBar(getActivity()).
				message(R.string.effect_layer_deleted).
				style(UndoBarController.UNDOSTYLE).listener(new UndoBarController.AdvancedUndoListener() {
					private boolean undone;
					// Re-inserting makes the restored layer active again and refreshes mode,
					// options and the layer list through onTattooReady.
					@Override public void onUndo(Parcelable token) { if (!undone) { if (addAction) oldTattoo.pushAddAction(); effectView.insertTattoo(oldTattoo, activeIndex, true); onTattooReady(oldTattoo, false); deleteUndoBar = null; } }
					// Once the bar is cleared or hidden the deleted layer can no longer come back,
					// so its bitmaps are recycled.
					private void markUndoneAndRecycle() { undone = true; oldTattoo.recycleAll(); }
					@Override public void onClear(Parcelable[] token) { markUndoneAndRecycle(); deleteUndoBar = null; }
					@Override public void onHide(Parcelable token) { markUndoneAndRecycle(); deleteUndoBar = null; } });
			showUndoBar(deleteUndoBar); } }

	/**
	 * The reset replaces the active layer with a fresh layer built from the same bitmap, keys and
	 * colored flag under a new id. The old id stays reserved in savedLayerId while undo is
	 * possible.
	 */
	protected void showResetUndo() { final int activeIndex = effectView.getActiveTattooIndex(); final EffectEditorModel oldTattoo = effectView.removeTattooAt(activeIndex); if (oldTattoo != null) { savedLayerId = oldTattoo.getId(); EffectEditorModel resetTattoo = new EffectEditorModel(getActivity(), nextFreeLayerId(), oldTattoo.getKey(), oldTattoo.getBitmap(), oldTattoo.getSavedKey(), oldTattoo.isColored(), oldTattoo.isBitmapOwned());
		effectView.insertTattoo(resetTattoo, activeIndex, false); onTattooReady(resetTattoo, false);
		resetUndoBar = new UndoBarController.UndoBar(getActivity()).message(R.string.effect_layer_reseted).
			style(UndoBarController.UNDOSTYLE).
			listener(new UndoBarController.AdvancedUndoListener() {
				private boolean undone;
				private void markUndone() { undone = true; savedLayerId = -1; resetUndoBar = null; }
				// Undo removes the fresh copy at the same index and puts the original layer back
				// with all its adjustments.
				@Override public void onUndo(Parcelable token) { if (!undone) { effectView.removeTattooAt(activeIndex); effectView.insertTattoo(oldTattoo, activeIndex, true); onTattooReady(oldTattoo, false); markUndone(); } }
				@Override public void onClear(Parcelable[] token) { markUndone(); }
				@Override public void onHide(Parcelable token) { markUndone(); } });
		showUndoBar(resetUndoBar); } }

	/**
	 * Leaving tattoo mode first forces MOVE, so erase mode does not carry over to the photo. Touch
	 * then goes to the base photo in photo mode and to tattoos otherwise, and the drawer's options
	 * are filtered again.
	 */
	protected void setEffectMode(EffectMode newMode) {
		if (!isPhotoMode() && !isTattooMode()) throw new IllegalArgumentException("Only EffectMode.PHOTO or EffectMode.TATTOO are supported"); 
		logMessage("changeEffectMode, old=" + effectMode + ", new=" + newMode);
		if (isTattooMode() && effectMode != newMode) changeMode(Mode.MOVE);
		effectMode = newMode; setEffectTouchEnabled(isPhotoMode()); refreshOptions(false); }

	protected boolean isPhotoMode() { return effectMode == EffectMode.PHOTO; }

	/**
	 * The second argument is the tattoo index that becomes active when a tattoo layer is chosen.
	 */
	protected void selectLayer(boolean firstLayer, int size) { selectLayerWithMode(firstLayer, size, false); }
	protected void selectLayerWithMode(boolean firstLayer, int size, boolean forceRefresh) {
		setEffectMode(firstLayer ? EffectMode.PHOTO : EffectMode.TATTOO);
		// Choosing a tattoo layer makes it active and returns to MOVE mode.
		if (!firstLayer) { effectView.setActiveTattooIndex(size); changeMode(Mode.MOVE); }
		updateTabs(firstLayer);
		refreshOptions(forceRefresh); }

	/**
	 * Re-runs the drawer's filter, which calls accepts() for each option.
	 */
	protected void refreshOptions(boolean forceRefresh) { getOptionMenu().applyFilter(this); }

	protected void changeMode(Mode newMode) {
		// Only MOVE and ERASE can be chosen here; SAVE and SHARE are set directly by saveOrShare.
		if (newMode != Mode.MOVE && newMode != Mode.ERASE) throw new IllegalArgumentException("Only Mode.MOVE or Mode.ERASE are supported");
		logMessage("changeMode, old=" + mode + ", new=" + newMode);
		mode = newMode; effectView.setMode(newMode);
		updateModeButtons(); }

	/**
	 * Both buttons are reset to their normal selectors before the active one is highlighted, so
	 * exactly one shows as on. The eraser size bar uses INVISIBLE rather than GONE, so its space
	 * stays reserved when hidden.
	 */
	protected void updateModeButtons() { if (moveButton != null && eraseButton != null) { moveButton.setBackgroundResource(R.drawable.effect_move_selector); eraseButton.setBackgroundResource(R.drawable.effect_erase_selector); if (mode == Mode.MOVE) moveButton.setBackgroundResource(R.drawable.effect_move_on);
			else if (mode == Mode.ERASE) eraseButton.setBackgroundResource(R.drawable.effect_erase_on); }
		if (eraserSizeBar != null) eraserSizeBar.setVisibility(mode == Mode.ERASE ? View.VISIBLE : View.INVISIBLE); }

	/**
	 * In photo mode the delete, edit and erase controls are shown disabled with greyed labels. In
	 * tattoo mode they are re-enabled and the move/erase highlight is restored. The undo button is
	 * refreshed in both cases.
	 */
	protected void updateTabs(boolean photoMode) {
		ArrayList<TextView> labelsEnable = new ArrayList<TextView>();
		if (editButton != null) labelsEnable.add(editButton.label);
		labelsEnable.add(eraseLabel);
		if (photoMode) {
			setDeleteBackground(getDeleteDisabledSelector()); setDeleteTextColor(true);
			if (editButton != null) editButton.icon.setBackgroundResource(R.drawable.effect_edit_disabled);
			if (eraseButton != null) eraseButton.setBackgroundResource(R.drawable.effect_erase_disabled);
			for (TextView textView : labelsEnable) if (textView != null) textView.setTextColor(disabledLabelColor);			
		} else {
			setDeleteBackground(getDeleteSelector()); setDeleteTextColor(false);
			if (editButton != null) editButton.icon.setBackgroundResource(R.drawable.effect_edit_selector);
			updateModeButtons();
			for (TextView textView : labelsEnable) if (textView != null) textView.setTextColor(labelColor); }
		updateUndoButton(photoMode); }

	protected int getDeleteSelector() { return R.drawable.effect_delete_tattoo_selector; }
	protected int getDeleteDisabledSelector() { return R.drawable.effect_delete_tattoo_disabled; }
	protected int getUndoSelector() { return R.drawable.effect_undo_selector; }
	protected int getUndoDisabledSelector() { return R.drawable.effect_undo_disabled; }
	protected int getShareSelector() { return R.drawable.effect_share_selector; }	
	protected SaveListener getWatermarkInfo() { return getMainActivity().getSaveListener(); }

	protected void setupWatermark(View rootView) {
		watermarkContainer = (ViewGroup)rootView.findViewById(R.id.effect_watermark_container);
		watermarkText = (TextView)rootView.findViewById(R.id.effect_watermark);
		watermarkClose = (ImageView)rootView.findViewById(R.id.effect_watermark_close);
		SaveListener info = getWatermarkInfo();
		// The text is padded with a space on each side and drawn with a 5-pixel outline shadow.
		// Taps on the text or the close icon both report a watermark click.
		if (watermarkContainer != null && info != null) { watermarkText.setText(" " + info.text + " ");
			watermarkText.setTextColor(info.textColor); watermarkText.setShadowLayer(5, 0, 0, info.outlineColor);
			Util.adjustTextSize(watermarkText, 0.5f); 
			View.OnClickListener listener = new View.OnClickListener() { @Override public void onClick(View v) { actionListener.onWatermarkClick(EffectFragment.this); watermarkPending = true; } };
			watermarkText.setOnClickListener(listener); watermarkClose.setOnClickListener(listener); }
		updateWatermarkVisibility(); }

	protected ImageView watermarkClose;
	protected ViewGroup watermarkContainer;
	protected TextView watermarkText;
	protected void updateWatermarkVisibility() { if (watermarkContainer != null) watermarkContainer.setVisibility(shouldShowWatermark() ? View.VISIBLE : View.GONE); }
	/**
	 * Returns false without an app or main activity. A remote value of "none", or one equal to
	 * this style ignoring case and surrounding spaces, hides the watermark: for example " Simple "
	 * matches "simple". Otherwise the watermark shows only for a non-pro app whose watermark was
	 * not removed and that has watermark info.
	 */
	protected boolean shouldShowWatermark() {
		AppLibraryApp context = getMainActivity() != null ? getMainActivity().getTattooApp() : null;
		if (context == null) return false;
		// Remote config can disable the watermark entirely or for this style
		if (context.isFirebaseRemoteConfigEnabled()) {
			String value = FirebaseHelper.getFCMString(context, "watermark_enabled", null); value = TextUtils.isEmpty(value) ? "" : value.trim();
			if ("none".equalsIgnoreCase(value) || getWatermarkStyle().equalsIgnoreCase(value)) return false; }
		return !AppConsts.isProVersion(context) && !UsageManager.isWatermarkRemoved(context) && getWatermarkInfo() != null; }
	protected String getWatermarkStyle() { return "simple"; }
	/**
	 * One twelfth of the screen width in pixels, for example 90 on a 1080-pixel screen.
	 */
	protected float getEraseRadius() { return getResources().getDisplayMetrics().widthPixels / 12f; }
	protected float getMinScaleMult() { return 0.025f; }
	/**
	 * AdMob is added when its rewarded id is set. Unity needs both a game id and a rewarded id. An
	 * empty list means no ad can be offered.
	 */
	protected List<AbstractAdManager> createAdManagers() {
		List<AbstractAdManager> result = new ArrayList<AbstractAdManager>();
		String admobId = getTattooApp().getAdmobRewardedId(); if (!TextUtils.isEmpty(admobId)) result.add(new AdmobRewardedAdManager(getMainActivity(), admobId));
		String unityId = getTattooApp().getUnityRewardedId(); if (!TextUtils.isEmpty(getTattooApp().getUnityGameId()) && !TextUtils.isEmpty(unityId)) result.add(new UnityAdManager(getMainActivity(), unityId));
		return result; }
	/**
	 * Ad managers are created only when the watermark shows at the time ads are set up; otherwise
	 * the list stays empty.
	 */
	@Override protected void initAds() { if (shouldShowWatermark()) adManagers = createAdManagers(); super.initAds(); }
	@Override public void onDestroy() { super.onDestroy(); for (AbstractAdManager adManager : adManagers) adManager.onDestroy(); }
	/**
	 * Any error thrown while dismissing is swallowed.
	 */
	protected void dismissWatermarkDialog() { if (watermarkDialog != null) try { watermarkDialog.dismiss(); } catch (Throwable ex) { } }
	protected IAdManager[] getAdsArray() { return adManagers.toArray(new IAdManager[0]); }
	@Override public void onPause() { super.onPause(); for (AbstractAdManager adManager : adManagers) adManager.onPause(); }
	@Override public void onResume() { super.onResume(); for (AbstractAdManager adManager : adManagers) adManager.onResume(); }
	@Override public void onStart() { super.onStart(); }
	@Override public void onStop() { super.onStop(); }
	protected String getLayerTitle(int id) { return getString(R.string.layer_tattoo, id); }
	/**
	 * The dialog is dismissed before the view goes away so it is not left attached to a destroyed
	 * window.
	 */
	@Override public void onDestroyView() { dismissWatermarkDialog(); super.onDestroyView(); }

	@Override protected void onVisibilityChanged(boolean visible) { super.onVisibilityChanged(visible); updateWatermarkVisibility(); }

	@Override public void onViewStateRestored(Bundle savedInstanceState) { super.onViewStateRestored(savedInstanceState); restoreSelectedLayer(); }
	/**
	 * A restored index of -1 means nothing to restore; index 0 selects the photo layer and higher
	 * indexes a tattoo.
	 */
	protected void restoreSelectedLayer() { if (effectView != null) { int index = effectView.getAndClearRestoredActiveTattooIndex(); if (index != -1) selectLayer(index == 0, index); } }

	protected void showTutorial(TutorialManager.TutorialPart part) {
		if (shouldShowTutorial()) {
			getMainActivity().hideFullscreenAd();
			// Once a tattoo has been applied, the second tutorial part is skipped.
			boolean skipMigrate = this.savedFlag && part == TutorialManager.TutorialPart.SECOND;
			if (!skipMigrate) onTutorialPart(part); } }
	@Override protected void onTutorialPart(TutorialManager.TutorialPart part) { actionListener.onShowTutorial(this, part); }

	protected void openCrop() { getLayerPanel().showCrops(); }
	protected void openFilters() { getLayerPanel().showFilters(); }
	protected void refreshUndoState() { updateUndoButton(isPhotoMode()); }
	protected void setDeleteBackground(int resId) { if (deleteButton != null) deleteButton.icon.setBackgroundResource(resId); }
	protected void setDeleteTextColor(boolean disabled) { if (deleteButton != null) deleteButton.label.setTextColor(disabled ? disabledLabelColor : labelColor); }
	protected void setUndoBackground(int resId) { undoButton.setBackgroundResource(resId); }
	protected void setUndoLabelColor(boolean disabled) { undoLabel.setTextColor(disabled ? disabledLabelColor : labelColor); }
	protected void updateUndoButton(boolean photoMode) {
		// In photo mode undo depends on the view's own history. In tattoo mode it is offered
		// whenever the current tattoo is visible, and the label then comes from the tattoo's
		// history.
		boolean imageUndoAvailable = photoMode && effectView.canUndo();
		boolean tattooUndoAvailable = !photoMode && effectView.isCurrentTattooVisible();
		boolean available = imageUndoAvailable || tattooUndoAvailable;
		if (!available) { 
			setUndoBackground(getUndoDisabledSelector()); setUndoLabelColor(true); setUndoLabel(getString(R.string.effect_undo_disabled)); 
		} else { 
			setUndoBackground(getUndoSelector()); setUndoLabelColor(false); setUndoLabel(imageUndoAvailable ? getString(R.string.effect_undo_position) : effectView.getTattooUndoLabel()); } }
			
	/**
	 * The icon and label are looked up inside the given group, so each lower button's layout must
	 * contain both ids.
	 */
	protected LowerButton createLowerButton(View root, int groupId, int iconBackground, String text, View.OnClickListener listener) { 
		ViewGroup itemGroup = (ViewGroup)root.findViewById(groupId);
		View icon = itemGroup.findViewById(R.id.effectLowerButton_icon);
		TextFitTextView label = (TextFitTextView)itemGroup.findViewById(R.id.effectLowerButton_label);
		LowerButton item = new LowerButton(itemGroup, icon, label);
		configureLowerButton(item, iconBackground, text, listener);
		return item; }

	protected void configureLowerButton(LowerButton lowerButton, int iconBackground, String caption, View.OnClickListener listener) {
		lowerButton.icon.setBackgroundResource(iconBackground);
		lowerButton.label.setText(caption);
		applyTextStyle(lowerButton.label);
		autoSizer.addView(lowerButton.label);
		lowerButton.group.setOnClickListener(listener); }

	/**
	 * Returns -1 when no edit is pending. A value above 0 makes the next loaded tattoo replace
	 * that layer instead of adding one. The fragment must have been created with an arguments
	 * bundle.
	 */
	protected int getEditLayerIndexArg() { return getArguments().getInt(EDIT_LAYER_INDEX_KEY, -1); }
	protected void setEditLayerIndexArg(int index) { getArguments().putInt(EDIT_LAYER_INDEX_KEY, index); }

	private static final String EDIT_LAYER_INDEX_KEY = "editLayerIndex";

	/**
	 * Stored in the arguments, so the chosen filter survives recreation. NONE is used when none is
	 * stored.
	 */
	protected EffectFilter getFilterArg() { EffectFilter value = (EffectFilter)getArguments().getSerializable(EFFECT_FILTER_KEY); return value != null ? value : EffectFilter.NONE; }
	/**
	 * Also applied to the view at once when it exists.
	 */
	protected void setFilterArg(EffectFilter filter) { getArguments().putSerializable(EFFECT_FILTER_KEY, filter); if (effectView != null) effectView.setEffectFilter(filter); }


	/**
	 * Undo bars are cleared first so a pending delete or reset is settled before saving. The save
	 * gets the base matrix, filter, crop, and watermark info only while the watermark should show.
	 */
	protected void saveOrShare(boolean share) {
		cancelUndoBars();
		busy = true; savedMode = mode; mode = share ? Mode.SHARE : Mode.SAVE; 
		Matrix matrix = effectView != null ? effectView.getBaseMatrix() : null;
		SaveListener watermark = shouldShowWatermark() ? getWatermarkInfo() : null;
		actionListener.onSave(this, share, matrix, getFilterArg(), getCropType(), watermark, createSaveCallback(share)); }
	/**
	 * On failure mode stays SAVE or SHARE and only the error toast shows. A confirmation toast
	 * appears only for a plain save.
	 */
	protected void onSaveResult(boolean share, boolean success) { if (success) { effectView.setSaveState(true); mode = savedMode; if (!share) Toast.makeText(getActivity(), R.string.save_confirmation, Toast.LENGTH_SHORT).show(); } else { showSaveError(); } }
	protected void showSaveError() { Toast.makeText(getActivity(), R.string.save_error, Toast.LENGTH_SHORT).show(); }
	/**
	 * Every new layer starts at the default opacity.
	 */
	protected EffectEditorModel createTattoo(int layerId, TattooItem tattoo) { EffectEditorModel layer = new EffectEditorModel(getActivity(), layerId, tattoo); layer.setTransparency(getDefaultTattooAlpha()); return layer; }
	protected float getDefaultTattooAlpha() { return DEFAULT_ALPHA; }
	/**
	 * Builds a layer from a transparent tattoo made by the pictures manager, used as the layer
	 * that stands for the photo.
	 */
	protected EffectEditorModel createTattooAt(int layerId) { TattooItem tattoo = getMainActivity().getPicturesManager().createTransparentTattoo(); TattooLoadTask.loadTattoo(getActivity(), tattoo); return createTattoo(layerId, tattoo); }
	/**
	 * With pending true the current effect mode is kept. The active layer is then selected with a
	 * forced option refresh and the layer list is rebuilt.
	 */
	protected void onTattooReady(EffectEditorModel tattoo, boolean pending) { if (!pending) setEffectMode(EffectMode.TATTOO); selectLayerWithMode(isPhotoMode(), effectView.getActiveTattooIndex(), true); refreshLayerList(); }

	// Lowest layer id in use neither by a saved tattoo nor by a layer pending reset
	protected int nextFreeLayerId() {
		// Example: saved ids {1, 2, 4} with savedLayerId 3 return 5. When ids 1 through 12 are all
		// taken, 13 is returned. A savedLayerId of -1 never matches the searched range.
		List<EffectEditorModel> list = getMainActivity().getSavedTattoos();
		HashSet<Integer> set = new HashSet<Integer>();
		for (EffectEditorModel entry : list) set.add(entry.getId());
		set.add(savedLayerId);
		for (int id = 1; id <= MAX_TATTOO_LAYERS; ++id) { if (!set.contains(id)) return id; }
		return MAX_TATTOO_LAYERS + 1; }

	@Override public boolean accepts(OptionElement option) {
		// The photo layer is treated as PHOTO and any tattoo layer as TATTOO when checking
		// support.
		OptionElement.SupportedLayers supportedLayers = isPhotoMode() ? OptionElement.SupportedLayers.PHOTO : OptionElement.SupportedLayers.TATTOO;
		OptionElement.OptionType type = option.type;
		if (type == OptionElement.OptionType.ROTATE_CCW || type == OptionElement.OptionType.ROTATE_CW) {
			// The photo can't be rotated once tattoos have been placed on it
			if (supportedLayers == OptionElement.SupportedLayers.PHOTO && effectView.getTattoosCount() > 1) return false; } 
		else if (type == OptionElement.OptionType.CONTRAST || type == OptionElement.OptionType.BRIGHTNESS) { EffectEditorModel tattoo = effectView.getCurrentTattoo(); return supportedLayers == OptionElement.SupportedLayers.TATTOO && tattoo != null && tattoo.isColored(); } 
		return OptionsDrawer.isSupported(option, supportedLayers); }

	public void cleanOnExit(boolean cleanAppData) {
		// The throwable is only logged, to record where the exit came from. Then the view drops
		// its base bitmap and image.
		logError(new Throwable("cleanOnExit cleanAppData=" + cleanAppData));
		if (effectView != null) { effectView.setBaseBitmap(null, false, false); effectView.setImageBitmap(null); } }

	/**
	 * Undo bars are cleared before the bitmaps are released and the activity is told to exit.
	 */
	protected void exitEditor(boolean cleanAppData) { cancelUndoBars(); cleanOnExit(cleanAppData); actionListener.onExit(this); }
	@Override public void onExitRequested() { exitEditor(true); }
	/**
	 * The whole view is rebuilt from the rotated base bitmap and the layer list refreshed; nothing
	 * happens without a view.
	 */
	@Override public void refreshAfterRotate() { if (effectView != null) { initEffectView(null); refreshLayerList(); } }
	/**
	 * Ignored while busy. With only the photo layer left, the menu exits the editor instead of
	 * opening.
	 */
	public void openLayerMenu() { if (!busy) { if (effectView.getTattoosCount() <= 1) { onExitRequested(); } else { actionListener.onLayerMenu(this); } } }
	// Back acts as the menu button
	public void handleBackPressed() { openLayerMenu(); }
	/**
	 * The edit index is cleared first so the loaded tattoo becomes a new layer. Example: 10 saved
	 * layers pass the check (11 < 12), while 11 do not.
	 */
	protected void addTattoo() { if (!busy) { cancelUndoBars(); setEditLayerIndexArg(-1); if (getMainActivity().getSavedTattoos().size() + 1 < MAX_TATTOO_LAYERS) { actionListener.onAddTattoo(this); } else { Toast.makeText(getActivity(), "You can't add more tattoos", Toast.LENGTH_SHORT).show(); } } }
	/**
	 * Erasing applies only to tattoo layers; on the photo a toast explains that the action is
	 * unavailable.
	 */
	protected void eraseMode() { if (isPhotoMode()) { showPhotoActionUnavailable(); } else { changeMode(Mode.ERASE); } }
	protected void moveMode() { changeMode(Mode.MOVE); }
	/**
	 * Deletes only in tattoo mode with a layer above index 0, and offers undo without pushing an
	 * add action. Usage is logged once ever and once per session.
	 */
	protected void deleteTattoo() {
		cancelUndoBars();
		if (isPhotoMode()) { showPhotoActionUnavailable(); }
		else if (isTattooMode() && effectView.getActiveTattooIndex() > 0) {
			showDeleteUndo(false);
			if (!UsageManager.isDeleteTattooLogged(getActivity())) { MainActivity.sendTattooStatEvent(getActivity(), "Usage", "Unique", "DeleteTattoo", 1); UsageManager.setDeleteTattooLogged(getActivity(), true); }
			if (!deleteUsedInSession) { MainActivity.sendTattooStatEvent(getActivity(), "Usage", "Session", "DeleteTattoo", 1); deleteUsedInSession = true; } } }

	protected void editTattoo() {
		cancelUndoBars();
		if (isPhotoMode()) { showPhotoActionUnavailable(); }
		else if (isTattooMode() && effectView.getActiveTattooIndex() > 0 && !busy) { cancelUndoBars(); setEditLayerIndexArg(effectView.getActiveTattooIndex()); actionListener.onAddTattoo(this); } }
	protected void showPhotoActionUnavailable() { Toast.makeText(getActivity(), R.string.effect_photo_action_unavailable, Toast.LENGTH_SHORT).show(); }
	/**
	 * Returns null when only the photo layer exists. After a removal the layer list is rebuilt and
	 * the photo layer is selected when no tattoo is left.
	 */
	protected EffectEditorModel removeCurrentTattoo() { if (effectView.getTattoosCount() > 1) { EffectEditorModel tattoo = effectView.removeActiveTattoo(); if (tattoo != null) { refreshLayerList(); selectLayer(effectView.getTattoosCount() > 1 ? false : true, effectView.getActiveTattooIndex()); } return tattoo; } else return null; }

	// Replaces the layer at activeIndex with the newly loaded tattoo, keeping its adjustments
	protected void restoreTattoo(int activeIndex, TattooItem item) {
		EffectEditorModel oldTattoo = effectView.removeTattooAt(activeIndex); 
		if (oldTattoo != null) {
			// The old layer's bitmaps are recycled before its id and settings are copied onto the
			// replacement.
			oldTattoo.recycleAll(); 
			EffectEditorModel restoredTattoo = new EffectEditorModel(getActivity(), oldTattoo.getId(), item);
			Integer bestColor = null;
			// A color carries over only if it differs from the default: white multiplier for colored
			// layers, black offset for others. It then goes to the channel that matches the
			// restored layer's colored flag.
			if (oldTattoo.isColored() && oldTattoo.getMulColor() != Color.WHITE) bestColor = oldTattoo.getMulColor();
			else if (!oldTattoo.isColored() && oldTattoo.getAddColor() != Color.BLACK) bestColor = oldTattoo.getAddColor();
			restoredTattoo.setBlurRadius(oldTattoo.getBlurRadius());
			restoredTattoo.setBrightness(oldTattoo.getBrightness());
			// setColors takes the multiplier first and the offset second, so the carried color
			// fills the channel the restored layer uses and the other gets its default.
			if (bestColor != null) restoredTattoo.setColors(restoredTattoo.isColored() ? bestColor : Color.WHITE, !restoredTattoo.isColored() ? bestColor : Color.BLACK);
			restoredTattoo.setContrast(oldTattoo.getContrast());
			restoredTattoo.setHeight(oldTattoo.getHeight());
			// The position transform is copied too, so the new tattoo appears where the old one
			// was.
			restoredTattoo.setTransform(oldTattoo.getTransform());
			restoredTattoo.setTransparency(oldTattoo.getTransparency());
			restoredTattoo.setWidth(oldTattoo.getWidth());
			effectView.insertTattoo(restoredTattoo, activeIndex, true);
			onTattooReady(restoredTattoo, false); } }

	/**
	 * Fades from opaque to transparent over 750 ms and back once by reversing, about 1.5 seconds
	 * in total.
	 */
	protected void fadeOut() {
		if (optionsButton != null) {
			// Blinks the options button once
			Animation animation = new AlphaAnimation(1f, 0f);
			animation.setDuration(750);
			animation.setInterpolator(new LinearInterpolator());
			animation.setRepeatCount(1);
			animation.setRepeatMode(Animation.REVERSE);
			optionsButton.startAnimation(animation); } }

	/**
	 * In photo mode the view's base undo runs, otherwise the active tattoo's last action is
	 * undone; the button is refreshed afterwards either way.
	 */
	protected void undoLastAction() {
		boolean needRefresh;
		if (isPhotoMode()) { effectView.undo(); needRefresh = true; } 
		else { effectView.undoTattooAction(); needRefresh = true; }
		if (needRefresh) refreshUndoState(); }
	/**
	 * The base bitmap is replaced only when it differs from the activity's, and then the stored
	 * filter and crop are applied to it again. Saved layers are loaded next, and a layer is added
	 * for a given tattoo or, when none is saved, as a default layer.
	 */
	protected synchronized void initEffectView(TattooItem selectedTattoo) {
		logError(new Throwable(getClass().getSimpleName() + " initEffectView"));
		if (effectView.getBaseBitmap() != getBaseBitmap()) { 
			logMessage("initEffectView effectView.getBaseBitmap=" + effectView.getBaseBitmap() + ", getBaseBitmap=" + getBaseBitmap());
			effectView.setBaseBitmap(getBaseBitmap(), false, true); 
			setFilterArg(getFilterArg());
			setCropTypeArg(getCropType()); }
		boolean savedAction = selectedTattoo != null;
		LinkedList<EffectEditorModel> savedTattoos = getMainActivity().getSavedTattoos();
		effectView.setTattoos(savedTattoos);
		EffectEditorModel tattoo = null;
		// Three cases: a given tattoo becomes a new layer, no tattoo with no saved layers creates
		// the default layer, and no tattoo with saved layers adds none, leaving null.
		if (savedTattoos.isEmpty() || savedAction) tattoo = savedAction ? createTattooFromPending(selectedTattoo) : createDefaultTattoo();
		// A new tattoo layer switches to tattoo mode; the default layer or no layer keeps the
		// current mode.
		onTattooReady(tattoo, !savedAction); 
		restoreSelectedLayer();
		// Runs last, since it needs the base bitmap and layers set above.
		commitPendingEffect(); }
	protected void commitPendingEffect() {
		MainActivity activity = getMainActivity();
		TattooItem lastTattoo = MainActivity.getCurrentTattoo();
		// The pending tattoo is committed only when the view shows the activity's current base
		// bitmap and holds at least one layer. It is then cleared so it is applied only once.
		boolean ready = getBaseBitmap() != null && effectView.getBaseBitmap() == getBaseBitmap();
		boolean tattooReady = effectView.getTattoosCount() > 0;
		if (lastTattoo != null && ready && tattooReady) {
			savedFlag = true;
			activity.onTattooApplied(lastTattoo);
			MainActivity.setCurrentTattoo(null); } }
	protected EffectEditorModel createTattooFromPending(TattooItem pendingTattoo) {
		// Takes the lowest free id and makes the new layer active.
		EffectEditorModel tattoo = createTattoo(nextFreeLayerId(), pendingTattoo);
		effectView.addTattoo(tattoo, true);
		return tattoo; }

	protected EffectEditorModel createDefaultTattoo() {
		// The default layer uses id 0, below the range nextFreeLayerId hands out.
		EffectEditorModel tattoo = createTattooAt(0);
		effectView.addTattoo(tattoo, true);
		return tattoo; }

	protected boolean isTattooMode() { return effectMode == EffectMode.TATTOO; }
	/**
	 * Index 0 of the list is always the photo with the base bitmap. Tattoo entries start at 1 and
	 * carry their index, which the layer click handler uses to tell tattoos from the photo.
	 */
	protected void refreshLayerList() { List<BitmapEntry> layerList = getLayerPanel().getLayers(); layerList.clear(); layerList.add(new BitmapEntry(getString(R.string.layer_photo), effectView.getBaseBitmap())); for (int i = 1; i < effectView.getTattoosCount(); ++i) { Bitmap bitmap = effectView.getTattoos().get(i).getBitmap(); layerList.add(new BitmapEntry(getLayerTitle(i), bitmap, i)); } getLayerPanel().setLayers(layerList); }
	/**
	 * After every save result, success or not, the watermark-removed flag is cleared, so a
	 * rewarded removal lasts only until the next save. lastSaveTime is set only on success, and
	 * busy is cleared last.
	 */
	protected ResultCallback createSaveCallback(final boolean share) { final Context context = getTattooApp(); return new ResultCallback() { @Override public void onResult(boolean success) { onSaveResult(share, success); UsageManager.setWatermarkRemoved(context, false); updateWatermarkVisibility(); if (success) lastSaveTime = SystemClock.elapsedRealtime(); busy = false; } }; }
	
	protected Bitmap getBaseBitmap() { BitmapInfo base = getBitmapInfo(); return base != null ? base.getBitmap() : null; } 
	/**
	 * Falls back to the first crop type the activity creates when none is stored in the arguments.
	 */
	protected CropType getCropType() { CropType type = (CropType)getArguments().getSerializable(CROP_TYPE_KEY); return type != null ? type : getMainActivity().createCropTypes().get(0); } 
	protected void setCropTypeArg(CropType crop) { getArguments().putSerializable(CROP_TYPE_KEY, crop); if (effectView != null) effectView.setCropType(crop); }
	/**
	 * The base bitmap is set again after the crop changes so the view redraws with the new crop.
	 */
	protected void applyCrop(CropType crop) { setCropTypeArg(crop); effectView.setBaseBitmap(getBaseBitmap(), false, false); } 


	/**
	 * Argument keys under which the filter and crop choices are stored.
	 */
	private static final String EFFECT_FILTER_KEY = "effectFilterSave";
	private static final String CROP_TYPE_KEY = "cropTypeSave";
}
