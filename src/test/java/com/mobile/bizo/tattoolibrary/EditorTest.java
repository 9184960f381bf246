/*
 * Drives the full and simple editors on a 400 by 300 filled photo held in MainActivity's static
 * base bitmap, with one asset tattoo loaded synchronously. Gestures and drawer-bar taps are
 * replayed as hand-built MotionEvents through the static touch helper, which ChooserTest also
 * uses. Results are read back from the tattoo's transform matrix, its properties and the rendered
 * bitmap. The undo checks show that steps are reversed one at a time, last first.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The editor opened from MainActivity on a made-up photo, with a tattoo from the assets placed on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {

    private MainActivity activity;
    /**
     * Kept so filterAndCropShapeTheSavedPicture can render it directly with the editor's matrix
     * and tattoos.
     */
    private Bitmap photo;

    @Before
    public void setUp() {
        // savedTattoos is static, so it is emptied to keep tattoos from an earlier test out of
        // this one.
        MainActivity.savedTattoos.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFFCC3322);
        BitmapInfo info = new BitmapInfo(Uri.parse("file:///photo.png"));
        info.setBitmap(photo);
        // The editor takes its photo from this static field, so every editor opened below shows
        // this bitmap.
        MainActivity.baseBitmapInfo = info;
    }

    /**
     * Defaults to the black tribal sun, loaded without the colour flag.
     */
    private EffectFragment openEditorWithTattoo(boolean simple) { return openEditorWithTattoo(simple, "tattoos/01_tribal/free/1_sun_black_tribal.png", false); }

    private EffectFragment openEditorWithTattoo(boolean simple, String asset, boolean color) {
        // simpleMethodChosen decides whether showEffectFragment creates the simple editor or the
        // full one.
        activity.simpleMethodChosen = simple;
        activity.showEffectFragment(null);
        idle();
        EffectFragment editor = (EffectFragment) activity.effectFragment;
        // the load runs at once, not behind the app's other background tasks
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity.loadAndApplyTattoo(new AssetPicture(activity.getAssets(), asset, "tattoo", true, 0, color, false));
        idle();
        // The count includes one layer besides the tattoo, since deleting the tattoo leaves 1. So
        // 2 means exactly one tattoo was placed.
        assertEquals(2, editor.effectView.getTattoosCount());
        return editor;
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Builds one MotionEvent with a finger pointer for each x, y pair, with ids 0, 1 and so on,
     * and dispatches it straight to the view. For a pointer-down, callers shift the pointer index
     * into the action themselves.
     */
    static void touch(View view, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties(); properties[i].id = i; properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords(); coords[i].x = xy[2 * i]; coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static float[] values(Matrix matrix) { float[] values = new float[9]; matrix.getValues(values); return values; }
    /**
     * Computes the uniform scale as the length of the matrix's first column, which rotation leaves
     * unchanged: at scale 2 and 30 degrees, hypot(1.732, 1) = 2. degrees reads the angle of that
     * same column with atan2.
     */
    private static float scale(Matrix matrix) { float[] v = values(matrix); return (float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]); }
    private static float degrees(Matrix matrix) { float[] v = values(matrix); return (float) Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X])); }

    /**
     * Finds the option by identity in the right drawer's list and clicks it with a freshly built
     * row view, as a tap would.
     */
    private void clickOption(OptionElement option) {
        ListView list = activity.getRightDrawerHelper().getOptionsList();
        int position = 0;
        while (list.getAdapter().getItem(position) != option) position++;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    // Touches the rotated bar at the given fraction of its track, measured up from the bottom
    private void slideDrawerBar(float fraction) {
        SeekBar bar = activity.getEditorDrawer().getSeekBar();
        // Fraction 0 is the bottom end of the track and fraction 1 the top. For example, a height
        // of 500 with paddings of 20 gives y = 480 - 0.25 * 460 = 365 for 0.25.
        float y = bar.getHeight() - bar.getPaddingLeft() - fraction * (bar.getHeight() - bar.getPaddingLeft() - bar.getPaddingRight());
        touch(bar, MotionEvent.ACTION_DOWN, 5, y);
        touch(bar, MotionEvent.ACTION_UP, 5, y);
    }

    /**
     * One finger moves the tattoo and two fingers scale and turn it; undo reverses only the last
     * gesture.
     */
    @Test
    public void gesturesMoveScaleAndRotateTheTattooAndUndoTakesTheLastBack() {
        EffectFragment editor = openEditorWithTattoo(false);
        EffectView view = editor.effectView;
        Matrix matrix = view.getCurrentTattoo().getTransform();
        float[] start = values(matrix);

        // A drag of 40, -30 must shift the translation by exactly that amount.
        touch(view, MotionEvent.ACTION_DOWN, 100, 150);
        touch(view, MotionEvent.ACTION_MOVE, 140, 120);
        touch(view, MotionEvent.ACTION_UP, 140, 120);
        assertEquals(start[Matrix.MTRANS_X] + 40, values(matrix)[Matrix.MTRANS_X], 0.01f);
        assertEquals(start[Matrix.MTRANS_Y] - 30, values(matrix)[Matrix.MTRANS_Y], 0.01f);

        float scale = scale(matrix);
        touch(view, MotionEvent.ACTION_DOWN, 100, 150);
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 150, 200, 150);
        // Fingers 100 apart move to 200 apart, which doubles the scale. ACTION_UP with one pointer
        // then ends the gesture.
        touch(view, MotionEvent.ACTION_MOVE, 50, 150, 250, 150);
        touch(view, MotionEvent.ACTION_UP, 50, 150);
        assertEquals(2 * scale, scale(matrix), 0.01f);

        // a 20 degree twist of the fingers turns the tattoo by 30
        touch(view, MotionEvent.ACTION_DOWN, 100, 150);
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 150, 200, 150);
        touch(view, MotionEvent.ACTION_MOVE, 100, 150, 100 + 100 * (float) Math.cos(Math.toRadians(20)), 150 + 100 * (float) Math.sin(Math.toRadians(20)));
        touch(view, MotionEvent.ACTION_UP, 100, 150);
        assertEquals(30, degrees(matrix), 0.1f);
        assertEquals(2 * scale, scale(matrix), 0.01f);

        // Undo reverts only the rotation: the pinch stays and the angle returns to 0, so the
        // tattoo started unrotated.
        editor.undoLastAction();
        assertEquals(0, degrees(matrix), 0.1f);
        assertEquals(2 * scale, scale(matrix), 0.01f);
    }

    /**
     * Each drawer option routes the vertical bar to one tattoo property. The three undos remove
     * the last three changes in reverse order, and blur rewrites the bitmap itself.
     */
    @Test
    public void drawerOptionsChangeTheTattooThroughTheVerticalBar() {
        EffectFragment editor = openEditorWithTattoo(false, "tattoos/02_animals/free/5_bird_color_animal.png", true);
        EffectEditorModel tattoo = editor.effectView.getCurrentTattoo();

        clickOption(OptionsDrawer.OPACITY);
        slideDrawerBar(0.25f);
        assertEquals(0.25f, tattoo.getTransparency(), 0.02f);

        float width = scale(tattoo.getTransform());
        clickOption(OptionsDrawer.WIDTH);
        // At the top of the bar the width is 3, and the transform's horizontal scale triples.
        slideDrawerBar(1f);
        assertEquals(3f, tattoo.getWidth(), 0.01f);
        assertEquals(3 * width, Math.abs(values(tattoo.getTransform())[Matrix.MSCALE_X]), 0.01f);

        // Flipping makes the horizontal scale negative.
        clickOption(OptionsDrawer.FLIP_HORIZONTAL);
        assertTrue(values(tattoo.getTransform())[Matrix.MSCALE_X] < 0);

        // a colour tattoo is tinted: the chosen colour multiplies it
        clickOption(OptionsDrawer.COLOR);
        slideDrawerBar(0.5f);
        assertEquals(Color.rgb(128, 127, 127), tattoo.getMulColor());

        // The bar's ends set contrast to 5 at the top and brightness to -255 at the bottom.
        clickOption(OptionsDrawer.CONTRAST);
        slideDrawerBar(1f);
        assertEquals(5f, tattoo.getContrast(), 0.01f);
        clickOption(OptionsDrawer.BRIGHTNESS);
        slideDrawerBar(0f);
        assertEquals(-255f, tattoo.getBrightness(), 0.01f);

        // Undo is last in, first out: brightness returns to 0, then contrast to 1, then the tint
        // to white. Opacity, width and flip stay as set.
        editor.undoLastAction();
        assertEquals(0f, tattoo.getBrightness(), 0.01f);
        editor.undoLastAction();
        assertEquals(1f, tattoo.getContrast(), 0.01f);
        editor.undoLastAction();
        assertEquals(Color.WHITE, tattoo.getMulColor());

        // A copy is taken before blurring, because the blur replaces the tattoo's pixels.
        Bitmap before = tattoo.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        clickOption(OptionsDrawer.BLUR);
        slideDrawerBar(1f);
        assertEquals(12.5f, tattoo.getBlurRadius(), 0.01f);
        assertFalse(before.sameAs(tattoo.getBitmap()));
    }

    /**
     * Selecting layer 0 in the layers list makes touches act on the photo. A double tap then zooms
     * its current matrix by 1.5, and one undo restores it.
     */
    @Test
    public void photoDoubleTapZoomsAndOneUndoTakesItBack() {
        EffectFragment editor = openEditorWithTattoo(false);
        clickOption(OptionsDrawer.LAYERS);
        ListView layers = activity.getEditorDrawer().getLayersList();
        layers.performItemClick(layers.getAdapter().getView(0, null, layers), 0, 0);
        EffectView view = editor.effectView;
        float[] before = values(view.getBaseCurrentMatrix());

        touch(view, MotionEvent.ACTION_DOWN, 200, 150);
        touch(view, MotionEvent.ACTION_UP, 200, 150);
        // 100 ms between the taps stays inside the platform's double-tap window.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        touch(view, MotionEvent.ACTION_DOWN, 200, 150);
        touch(view, MotionEvent.ACTION_UP, 200, 150);
        assertEquals(1.5f * before[Matrix.MSCALE_X], values(view.getBaseCurrentMatrix())[Matrix.MSCALE_X], 0.01f);

        editor.undoLastAction();
        assertEquals(before[Matrix.MSCALE_X], values(view.getBaseCurrentMatrix())[Matrix.MSCALE_X], 0.01f);
    }

    @Test
    public void filterAndCropShapeTheSavedPicture() {
        EffectFragment editor = openEditorWithTattoo(false);
        ListView filters = activity.getEditorDrawer().getFiltersList();
        int grayscale = EffectFilter.GRAYSCALE.ordinal();
        // Uses the filter's enum ordinal as its row, so this relies on the list following enum
        // order.
        filters.performItemClick(filters.getAdapter().getView(grayscale, null, filters), grayscale, grayscale);
        ListView crops = activity.getEditorDrawer().getCropsList();
        crops.performItemClick(crops.getAdapter().getView(1, null, crops), 1, 1);

        Bitmap result = EffectView.renderBitmap(photo, editor.effectView.getBaseMatrix(), editor.effectView.getTattoos(), editor.getFilterArg(), editor.getCropType(), null);
        // The square crop of 400 by 300 is 300 by 300. Equal channels at a corner show that the
        // grayscale filter ran.
        assertEquals(300, result.getWidth());
        assertEquals(300, result.getHeight());
        int corner = result.getPixel(0, 0);
        assertEquals(Color.red(corner), Color.green(corner));
        assertEquals(Color.green(corner), Color.blue(corner));

        // one column wider: the square starts at the left edge and is still cut out
        Bitmap wider = Bitmap.createBitmap(301, 300, Bitmap.Config.ARGB_8888);
        // Rendered without a filter, so only the crop decides the width.
        assertEquals(300, EffectView.renderBitmap(wider, editor.effectView.getBaseMatrix(), editor.effectView.getTattoos(), null, editor.getCropType(), null).getWidth());
    }

    /**
     * Deleting the tattoo leaves 1 layer. The undo bar's second child restores that same object,
     * which becomes current again.
     */
    @Test
    public void undoBarBringsBackADeletedTattoo() {
        EffectFragment editor = openEditorWithTattoo(false);
        EffectEditorModel tattoo = editor.effectView.getCurrentTattoo();
        editor.deleteTattoo();
        assertEquals(1, editor.effectView.getTattoosCount());
        editor.deleteUndoBar.getLayout().getChildAt(1).performClick();
        assertEquals(2, editor.effectView.getTattoosCount());
        assertSame(tattoo, editor.effectView.getCurrentTattoo());
    }

    /**
     * Lays the row out 4000 wide so every option has a bound holder to click. Selecting opacity
     * shows the seek bar, whose progress of 30 becomes a transparency of 0.3.
     */
    @Test
    public void simpleEditorReachesTheEffectsThroughItsRow() {
        EffectSimpleFragment editor = (EffectSimpleFragment) openEditorWithTattoo(true);
        RecyclerView row = editor.optionsList;
        row.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        row.layout(0, 0, 4000, 200);
        int opacity = editor.optionListAdapter.options.indexOf(EffectSimpleFragment.OPACITY_OPTION);
        row.findViewHolderForAdapterPosition(opacity).itemView.performClick();
        assertSame(EffectSimpleFragment.OPACITY_OPTION, editor.optionListAdapter.getSelectedOption());
        assertEquals(View.VISIBLE, editor.seekBarContainer.getVisibility());
        editor.seekBar.setProgress(30);
        assertEquals(0.3f, editor.effectView.getCurrentTattoo().getTransparency(), 0.001f);
    }

    /**
     * Opening the editor shows the tutorial's first page; dismissing it brings up the second.
     */
    @Test
    public void tutorialShowsItsPagesInTurn() {
        activity.showEffectFragment(null);
        idle();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.tutorial_first_page1), shadowOf(first).getMessage().toString());
        first.dismiss();
        idle();
        assertEquals(activity.getString(R.string.tutorial_first_page2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
