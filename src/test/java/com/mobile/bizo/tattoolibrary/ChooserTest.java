package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;

/**
 * The tattoo chooser from MainActivity, on the asset categories (tribal: flame (pro), wave, sun;
 * animals: wolf (pro), bird, cat; texts: mom (pro), love). While the chooser is open its grid
 * polls for thumbnails on every pass of the main looper, so tests step the looper task by task.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChooserTest {

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void start() {
		// no promotion due: the pictures it offers would be free to use
		UsageManager.setLastPromotionTime(RuntimeEnvironment.getApplication(), System.currentTimeMillis());
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private static void step() {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	private static void layout(View root) {
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
	}

	private TattooChooserDialogFragment openChooser() {
		activity.showPicsDialogForSource("Menu");
		step();
		TattooChooserDialogFragment chooser = (TattooChooserDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.TATTOO_CHOOSER.getTag());
		layout(chooser.getDialog().getWindow().getDecorView());
		return chooser;
	}

	private static String listed(TattooChooserDialogFragment chooser) {
		StringBuilder result = new StringBuilder();
		for (Object item : chooser.adapter.visibleItems) {
			result.append(item instanceof TattooCategory ? " [" + ((TattooCategory) item).getKey() + "]" : " " + ((TattooItem) item).getPath());
		}
		return result.toString().trim();
	}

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
		Bitmap photo = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(20, 90, 20));
		File file = new File(activity.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		activity.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		controller.pause().resume();
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(30);
		}
		layout(activity.getWindow().getDecorView());
	}

	@Test
	public void chooserListsSearchesSortsAndKeepsFavorites() {
		TattooChooserDialogFragment chooser = openChooser();
		assertTrue(listed(chooser), listed(chooser).contains("[tribal] flame wave sun [animals] wolf bird cat [texts] mom love [custom] custom [favs]"));
		assertTrue(listed(chooser).startsWith("[trending] mom love wolf"));
		// thumbnails are decoded into the shared pool's bitmaps
		assertTrue(MainActivity.getTattooThumbCache().getUsedItemsCount() > 0);

		chooser.searchField.setText("fire");
		assertEquals("[trending] flame [tribal] flame", listed(chooser));
		chooser.searchField.setText("");
		chooser.newTab.performClick();
		assertTrue(listed(chooser).startsWith("[tribal] flame wave sun"));
		chooser.popularityTab.performClick();
		assertTrue(listed(chooser).startsWith("[trending]"));

		holder(chooser, "love").favButton.performClick();
		assertTrue(listed(chooser).endsWith("[favs] love"));
		chooser.dismiss();
		step();
		assertEquals(0, MainActivity.getTattooThumbCache().getUsedItemsCount());

		chooser = openChooser();
		chooser.favsTab.performClick();
		layout(chooser.getDialog().getWindow().getDecorView());
		int first = chooser.layoutManager.findFirstVisibleItemPosition();
		assertEquals("love", ((TattooItem) chooser.adapter.visibleItems.get(first + 1)).getPath());
	}

	@Test
	public void freeTattooGoesIntoTheEditorLockedOneAsksToBeBought() throws Exception {
		deliverPhoto(MainActivity.REQUEST_GALLERY);
		EffectFragment editor = (EffectFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.EFFECT.getTag());
		int layers = editor.effectView.getTattoosCount();

		TattooChooserDialogFragment chooser = openChooser();
		holder(chooser, "mom").itemView.performClick();
		step();
		assertEquals(ReflectionHelpers.getStaticField(PicsActivity.class, "DIALOG_BUY"), shadowOf(activity).getLastShownDialogId());
		assertFalse(UsageManager.isPictureUnlocked(activity, "mom"));
		assertTrue(chooser.isAdded());
		assertEquals(layers, editor.effectView.getTattoosCount());

		holder(chooser, "sun").itemView.performClick();
		step();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(chooser.isAdded());
		assertEquals(layers + 1, editor.effectView.getTattoosCount());
		assertEquals("sun", ((EffectEditorModel) editor.effectView.getTattoos().get(layers)).getKey());
	}

	@Test
	public void customTattooCutFromAPhotoJoinsTheCustomCategory() throws Exception {
		deliverPhoto(MainActivity.REQUEST_IMAGE_PICKER);
		CreateTattooFragment create = (CreateTattooFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.CREATE_TATTOO.getTag());
		create.confirmButton.performClick();
		for (int i = 0; i < 30; i++) {
			step();
			Thread.sleep(50);
		}

		TattooChooserDialogFragment chooser = (TattooChooserDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.TATTOO_CHOOSER.getTag());
		assertTrue(listed(chooser), listed(chooser).contains("[custom] custom custom_"));
		for (TattooCategory category : activity.getTattooApp().getPicturesManager().getCategories()) {
			if (PicturesManager.CUSTOM_CATEGORY.equals(category.getKey())) {
				assertTrue(((FilePicture) category.getItems().get(1)).getFile().exists());
			}
		}
	}

	@Test
	public void photoWithAMovedTattooIsSavedWithTheTattooAndOfferedForSharing() throws Exception {
		deliverPhoto(MainActivity.REQUEST_GALLERY);
		EffectFragment editor = (EffectFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FragmentTag.EFFECT.getTag());
		TattooChooserDialogFragment chooser = openChooser();
		holder(chooser, "sun").itemView.performClick();
		step();
		shadowOf(Looper.getMainLooper()).idle();
		EffectEditorModel sun = editor.effectView.getCurrentTattoo();
		assertEquals("sun", sun.getKey());
		EditorTest.touch(editor.effectView, MotionEvent.ACTION_DOWN, 100, 100);
		EditorTest.touch(editor.effectView, MotionEvent.ACTION_MOVE, 130, 110);
		EditorTest.touch(editor.effectView, MotionEvent.ACTION_UP, 130, 110);

		// the sun's centre, from the editor's view into the photo's pixels
		float[] centre = {sun.getBitmap().getWidth() / 2f, sun.getBitmap().getHeight() / 2f};
		sun.getTransform().mapPoints(centre);
		Matrix viewToPhoto = new Matrix();
		editor.effectView.getBaseMatrix().invert(viewToPhoto);
		viewToPhoto.mapPoints(centre);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		editor.getView().findViewById(R.id.effect_share).performClick();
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
		int tattoo = saved.getPixel(Math.round(centre[0]), Math.round(centre[1]));
		assertTrue(Integer.toHexString(tattoo), Color.green(tattoo) < 40);
		int photo = saved.getPixel(centre[0] < 100 ? 195 : 5, centre[1] < 75 ? 145 : 5);
		assertTrue(Integer.toHexString(photo), Color.green(photo) > 70);
	}
}
