/*
 * Drives MainActivity's tattoo chooser dialog, its tabbed replacement and both editors under
 * Robolectric with native graphics. The tests check the listing, search, favourites, unlocking of
 * locked pictures, custom tattoos and the saved result. Each test starts from a freshly set-up
 * activity. Helpers open the chooser, lay its dialog out by hand so RecyclerView holders exist,
 * and find a picture's holder by its path. Photos reach the activity through onActivityResult from
 * a PNG written to the cache directory. Background loads are awaited by alternating bounded looper
 * work with short real sleeps.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;

import com.pollfish.internal.SurveySource;
import com.pollfish.internal.SurveyView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;

import survey.model.SurveyInfo;

/**
 * The tattoo chooser from MainActivity, on the asset categories (tribal: flame (pro), wave, sun;
 * animals: wolf (pro), bird, cat; texts: mom (pro), love). While the chooser is open its grid
 * polls for thumbnails on every pass of the main looper, so tests step the looper task by task.
 * Also the tabbed picker that stands in for the chooser when it is switched off, and the simple
 * editor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChooserTest {

	/**
	 * Kept so tests can cycle the activity through pause and resume after handing it a result or a
	 * survey offer.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void start() {
		// no promotion due: the pictures it offers would be free to use
		UsageManager.setLastPromotionTime(RuntimeEnvironment.getApplication(), System.currentTimeMillis());
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	/**
	 * Runs exactly 300 main-looper tasks one at a time rather than idling. The grid keeps posting
	 * new work, so running until the queue is empty would not end. A fixed count still lets
	 * pending fragment transactions and thumbnail loads finish.
	 */
	private static void step() {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	/**
	 * Measures the view exactly at its current size and lays it out at its current bounds. Tests
	 * must force this after a dialog opens or the grid scrolls, so that RecyclerView creates and
	 * places holders for the new state.
	 */
	private static void layout(View root) {
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
	}

	/**
	 * Opens the chooser as the menu would, then steps the looper so the dialog fragment is
	 * committed and shown. It then lays out the dialog window so the grid binds the holders that
	 * later lookups depend on.
	 */
	private TattooChooserDialogFragment openChooser() {
		activity.showPicsDialogForSource("Menu");
		step();
		TattooChooserDialogFragment chooser = (TattooChooserDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.TATTOO_CHOOSER.getTag());
		layout(chooser.getDialog().getWindow().getDecorView());
		return chooser;
	}

	/**
	 * Flattens the adapter's visible rows into one string, categories as [key] and pictures by
	 * path, for example "[tribal] flame wave sun". Headers and items come from the same list, so
	 * the string follows the on-screen order.
	 */
	private static String listed(TattooChooserDialogFragment chooser) {
		StringBuilder result = new StringBuilder();
		for (Object item : chooser.adapter.visibleItems) {
			result.append(item instanceof TattooCategory ? " [" + ((TattooCategory) item).getKey() + "]" : " " + ((TattooItem) item).getPath());
		}
		return result.toString().trim();
	}

	/**
	 * A picture can appear in several sections, such as trending and its own category, so this
	 * takes its first index. It scrolls that row to the top and lays out again, because
	 * findViewHolderForAdapterPosition only sees bound, attached rows.
	 */
	private static TattooChooserDialogFragment.TattooGridAdapter.PictureViewHolder holder(TattooChooserDialogFragment chooser, String path) {
		int position = chooser.adapter.getPictureIndices(path).get(0);
		chooser.layoutManager.scrollToPositionWithOffset(position, 0);
		layout(chooser.getDialog().getWindow().getDecorView());
		return (TattooChooserDialogFragment.TattooGridAdapter.PictureViewHolder) chooser.gridView.findViewHolderForAdapterPosition(position);
	}

	/**
	 * Answers a photo request with a green picture, as the gallery or image picker would.
	 */
	private void deliverPhoto(int requestCode) throws Exception {
		// The photo's green channel is 90, well above the 40 limit the sharing test puts on tattoo
		// pixels. That gap is how a sampled pixel shows which of the two it came from.
		Bitmap photo = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(20, 90, 20));
		File file = new File(activity.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The result goes straight to onActivityResult. The pause and resume that follow, then 30
		// rounds of 100 ms looper time plus 30 ms of real sleep, give the photo time to load
		// before the window is laid out.
		activity.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		controller.pause().resume();
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(30);
		}
		layout(activity.getWindow().getDecorView());
	}

	/**
	 * Checks the listing order and that search narrows both the trending and category sections. It
	 * also checks that tabs jump between sort orders, and that a favourite survives closing and
	 * reopening while thumbnails go back to the pool.
	 */
	@Test
	public void chooserListsSearchesSortsAndKeepsFavorites() {
		TattooChooserDialogFragment chooser = openChooser();
		// Passing the listing as the message makes a failure show the whole order. The custom
		// category must already hold an entry named custom.
		assertTrue(listed(chooser), listed(chooser).contains("[tribal] flame wave sun [animals] wolf bird cat [texts] mom love [custom] custom [favs]"));
		assertTrue(listed(chooser).startsWith("[trending] mom love wolf"));
		// thumbnails are decoded into the shared pool's bitmaps
		assertTrue(MainActivity.getTattooThumbCache().getUsedItemsCount() > 0);

		// "fire" leaves only flame, listed once under trending and once under its own category.
		// Clearing the text restores the full listing before the tabs are tried.
		chooser.searchField.setText("fire");
		assertEquals("[trending] flame [tribal] flame", listed(chooser));
		chooser.searchField.setText("");
		// The new tab puts the categories first; the popularity tab brings trending back to the
		// top.
		chooser.newTab.performClick();
		assertTrue(listed(chooser).startsWith("[tribal] flame wave sun"));
		chooser.popularityTab.performClick();
		assertTrue(listed(chooser).startsWith("[trending]"));

		// Favouriting love appends it to the favs section, which is last in the listing.
		holder(chooser, "love").favButton.performClick();
		assertTrue(listed(chooser).endsWith("[favs] love"));
		// Dismissing must hand every thumbnail bitmap back to the shared pool, so none is counted
		// as in use afterwards.
		chooser.dismiss();
		step();
		assertEquals(0, MainActivity.getTattooThumbCache().getUsedItemsCount());

		// The reopened chooser still has love as a favourite. The favs tab scrolls the favs header
		// to the top, so love is the row right after the first visible one.
		chooser = openChooser();
		chooser.favsTab.performClick();
		layout(chooser.getDialog().getWindow().getDecorView());
		int first = chooser.layoutManager.findFirstVisibleItemPosition();
		assertEquals("love", ((TattooItem) chooser.adapter.visibleItems.get(first + 1)).getPath());
	}

	/**
	 * The editor fragment, or null while none is added under the effect tag.
	 */
	private EffectFragment editor() {
		return (EffectFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.EFFECT.getTag());
	}

	/**
	 * The tattoo bitmap's centre, mapped through its transform into the editor view's coordinates.
	 */
	private static float[] centre(EffectEditorModel tattoo) {
		float[] centre = {tattoo.getBitmap().getWidth() / 2f, tattoo.getBitmap().getHeight() / 2f};
		tattoo.getTransform().mapPoints(centre);
		return centre;
	}

	/**
	 * A finger put on the tattoo's centre and moved by dx, dy.
	 */
	private static void dragCentre(View view, EffectEditorModel tattoo, float dx, float dy) {
		float[] from = centre(tattoo);
		// A single pointer goes down, moves and lifts, so the view sees one plain drag.
		EditorTest.touch(view, MotionEvent.ACTION_DOWN, from[0], from[1]);
		EditorTest.touch(view, MotionEvent.ACTION_MOVE, from[0] + dx, from[1] + dy);
		EditorTest.touch(view, MotionEvent.ACTION_UP, from[0] + dx, from[1] + dy);
	}

	/**
	 * Until the editor's current tattoo is the given picture, which loads in the background.
	 */
	private EffectEditorModel awaitPlaced(String path) throws InterruptedException {
		// Polls up to 100 times, each time a 300-task step and a 20 ms sleep. It returns the
		// current tattoo whether or not it matched, so callers assert its key.
		for (int i = 0; i < 100 && !path.equals(editor().effectView.getCurrentTattoo().getKey()); i++) {
			step();
			Thread.sleep(20);
		}
		return editor().effectView.getCurrentTattoo();
	}

	/**
	 * The pro picture mom opens the buy dialog. Declining leaves it locked, the chooser open and
	 * no layer added. The neutral button unlocks it, after which a click places it and closes the
	 * chooser.
	 */
	@Test
	public void lockedTattooAsksToBeBoughtAndARewardedAdUnlocksIt() throws Exception {
		deliverPhoto(MainActivity.REQUEST_GALLERY);
		EffectFragment editor = editor();
		// The layer count before any pick, so that placement can be checked as exactly one more.
		int layers = editor.effectView.getTattoosCount();

		TattooChooserDialogFragment chooser = openChooser();
		holder(chooser, "mom").itemView.performClick();
		step();
		assertTrue(activity.buyDialog.isShowing());
		activity.buyDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		step();
		assertFalse(activity.buyDialog.isShowing());
		assertFalse(UsageManager.isPictureUnlocked(activity, "mom"));
		assertTrue(chooser.isAdded());
		assertEquals(layers, editor.effectView.getTattoosCount());

		// the stand-in rewarded ad grants its reward, and the picture is then free to place
		holder(chooser, "mom").itemView.performClick();
		step();
		activity.buyDialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		step();
		assertTrue(UsageManager.isPictureUnlocked(activity, "mom"));
		// Once mom is unlocked, the same click skips the buy dialog and loads mom into the editor.
		holder(chooser, "mom").itemView.performClick();
		assertEquals("mom", awaitPlaced("mom").getKey());
		assertFalse(chooser.isAdded());
		assertEquals(layers + 1, editor.effectView.getTattoosCount());
	}

	/**
	 * A survey offered for the app's key, together with a last unlock made with an ad, makes the
	 * buy dialog's neutral button open the survey. Finishing the survey unlocks mom, and the used
	 * survey is not offered again.
	 */
	@Test
	public void aReceivedSurveyUnlocksALockedTattooAndWithoutOneNothingIsOffered() {
		TattooLibraryApp app = activity.getTattooApp();
		SurveySource.offer(app.getPollfishKey(), new SurveyInfo(1, 50, 10, "standin", "unlock", 1, 100));
		// the last unlock was with an ad, so the buy dialog offers the survey
		UsageManager.setLastUnlockedWithAd(app, true);
		// Pause and resume, then two seconds of looper time, let the activity pick up the offer,
		// which isReady confirms.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(activity.billingHelper.isReady());

		TattooChooserDialogFragment chooser = openChooser();
		holder(chooser, "mom").itemView.performClick();
		step();
		// A message ending in the survey text shows the dialog chose the survey for its unlock
		// option.
		assertTrue(shadowOf(activity.buyDialog).getMessage().toString().endsWith(app.getString(R.string.pics_buy_dialog_message_unlock_survey)));
		Button unlock = activity.buyDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(View.VISIBLE, unlock.getVisibility());
		unlock.performClick();
		step();
		SurveyView survey = surveyView();
		assertEquals(View.VISIBLE, survey.getVisibility());
		// Searches the survey view for any Button labelled with the platform's OK text; clicking
		// it completes the survey.
		for (int i = 0; i < survey.getChildCount(); i++) {
			if (survey.getChildAt(i) instanceof Button && app.getString(android.R.string.ok).equals(((Button) survey.getChildAt(i)).getText().toString())) {
				survey.getChildAt(i).performClick();
			}
		}
		step();
		assertTrue(UsageManager.isPictureUnlocked(app, "mom"));
		assertEquals(View.GONE, survey.getVisibility());

		// the survey is used up: none is ready and none is shown
		chooser.dismiss();
		step();
		// After another pause and resume nothing is ready, show refuses by returning false, and
		// the survey view stays hidden.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.billingHelper.isReady());
		assertFalse(activity.billingHelper.show(new PollfishSurveyManager.SurveyListener()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, surveyView().getVisibility());
	}

	/**
	 * Searches only the direct children of the content view; returns null when no survey view was
	 * added.
	 */
	private SurveyView surveyView() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof SurveyView) {
				return (SurveyView) content.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * With the tattooChooser setting off, the menu opens the tabbed picker dialog instead of the
	 * chooser. commit writes the setting before the photo arrives. A pick from the tribal grid
	 * goes into the editor and closes the picker.
	 */
	@Test
	public void tabbedPickerOpensAndItsPickGoesIntoTheEditor() throws Exception {
		activity.getTattooApp().getSettings().edit().putBoolean("tattooChooser", false).commit();
		deliverPhoto(MainActivity.REQUEST_GALLERY);
		EffectFragment editor = editor();
		int layers = editor.effectView.getTattoosCount();

		activity.showPicsDialogForSource("Menu");
		step();
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker.isShowing());
		layout(picker.getWindow().getDecorView());
		GridView tribal = activity.tabGrids.get("tribal");
		assertTrue(tribal.isShown());
		// Finds sun's adapter position by scanning. GridView's child index equals the position
		// only while the grid is unscrolled, so getChildAt(sun) here is sun's own view.
		int sun = 0;
		while (!"sun".equals(((TattooItem) tribal.getItemAtPosition(sun)).getPath())) sun++;
		tribal.performItemClick(tribal.getChildAt(sun), sun, sun);
		assertEquals("sun", awaitPlaced("sun").getKey());
		assertFalse(picker.isShowing());
		assertEquals(layers + 1, editor.effectView.getTattoosCount());
	}

	/**
	 * Choosing the positive button in the method dialog makes the next photo open the simple
	 * editor. A sun dragged there must move by exactly the finger's offset.
	 */
	@Test
	public void simpleEditorWithItsBannerMovesADraggedTattoo() throws Exception {
		activity.findViewById(R.id.menu_start).performClick();
		step();
		activity.methodChoiceDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		step();
		deliverPhoto(MainActivity.REQUEST_GALLERY);
		EffectFragment editor = editor();
		assertTrue(editor instanceof EffectSimpleFragment);
		TattooChooserDialogFragment chooser = openChooser();
		holder(chooser, "sun").itemView.performClick();
		EffectEditorModel sun = awaitPlaced("sun");
		layout(activity.getWindow().getDecorView());

		float[] start = new float[9];
		sun.getTransform().getValues(start);
		// A 20, 10 drag must shift the translation by 20, 10, so the simple editor neither scales
		// the motion nor lags behind the finger.
		dragCentre(editor.effectView, sun, 20, 10);
		float[] moved = new float[9];
		sun.getTransform().getValues(moved);
		assertEquals(start[Matrix.MTRANS_X] + 20, moved[Matrix.MTRANS_X], 0.01f);
		assertEquals(start[Matrix.MTRANS_Y] + 10, moved[Matrix.MTRANS_Y], 0.01f);
	}

	/**
	 * A photo chosen through the image-picker request opens the cut-out screen, and confirming
	 * saves the new tattoo. It must show up in the custom category, after the entry named custom,
	 * with a custom_ path and a file on disk.
	 */
	@Test
	public void customTattooCutFromAPhotoJoinsTheCustomCategory() throws Exception {
		deliverPhoto(MainActivity.REQUEST_IMAGE_PICKER);
		CreateTattooFragment create = (CreateTattooFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.CREATE_TATTOO.getTag());
		create.confirmButton.performClick();
		// 30 rounds of a looper step and a 50 ms sleep give the save time to finish and the
		// chooser time to open.
		for (int i = 0; i < 30; i++) {
			step();
			Thread.sleep(50);
		}

		TattooChooserDialogFragment chooser = (TattooChooserDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.TATTOO_CHOOSER.getTag());
		assertTrue(listed(chooser), listed(chooser).contains("[custom] custom custom_"));
		for (TattooCategory category : activity.getTattooApp().getPicturesManager().getCategories()) {
			if (PicturesManager.CUSTOM_CATEGORY.equals(category.getKey())) {
				// Index 1 is the new entry, after the custom entry at index 0.
				assertTrue(((FilePicture) category.getItems().get(1)).getFile().exists());
			}
		}
	}

	/**
	 * Saves the edited photo through the share button and checks the output. It must keep the
	 * photo's 200 by 150 size, show tattoo pixels at the moved sun's centre and photo pixels far
	 * from it.
	 */
	@Test
	public void photoWithAMovedTattooIsSavedWithTheTattooAndOfferedForSharing() throws Exception {
		deliverPhoto(MainActivity.REQUEST_GALLERY);
		EffectFragment editor = editor();
		TattooChooserDialogFragment chooser = openChooser();
		holder(chooser, "sun").itemView.performClick();
		EffectEditorModel sun = awaitPlaced("sun");
		assertEquals("sun", sun.getKey());
		dragCentre(editor.effectView, sun, 30, 10);

		// the sun's centre, from the editor's view into the photo's pixels
		float[] centre = centre(sun);
		Matrix viewToPhoto = new Matrix();
		// The base matrix maps photo pixels to the view, so its inverse takes the view-space
		// centre back to pixel coordinates in the saved file.
		editor.effectView.getBaseMatrix().invert(viewToPhoto);
		viewToPhoto.mapPoints(centre);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		editor.getView().findViewById(R.id.effect_share).performClick();
		// Waits up to 300 rounds of a 20 ms sleep plus a looper idle, stopping as soon as the
		// share fragment is added.
		for (int i = 0; i < 300 && activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.SHARE.getTag()) == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ShareDialogFragment share = (ShareDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.SHARE.getTag());
		Bitmap saved;
		try (InputStream input = activity.getContentResolver().openInputStream(share.photoUri)) {
			saved = BitmapFactory.decodeStream(input);
		}
		assertEquals(200, saved.getWidth());
		assertEquals(150, saved.getHeight());
		// The tattoo's centre must be dark, with green below 40, unlike the photo's green of 90.
		int tattoo = saved.getPixel(Math.round(centre[0]), Math.round(centre[1]));
		assertTrue(Integer.toHexString(tattoo), Color.green(tattoo) < 40);
		// Samples near the corner opposite the centre; a centre at 130, 60 gives 5, 145. That
		// keeps the sample far from the tattoo, so only the photo shows there.
		int photo = saved.getPixel(centre[0] < 100 ? 195 : 5, centre[1] < 75 ? 145 : 5);
		assertTrue(Integer.toHexString(photo), Color.green(photo) > 70);
	}
}
