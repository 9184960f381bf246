package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturesTest {

	private static Bitmap filled(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	@Test
	public void thresholdKeepsPixelsDarkerThanTheRangeInTheMask() {
		Bitmap photo = filled(2, 1, Color.WHITE);
		photo.setPixel(0, 0, Color.rgb(60, 60, 60));
		Bitmap mask = filled(2, 1, Color.TRANSPARENT);
		RenderScriptFilter filter = new ThresholdFilter(RuntimeEnvironment.getApplication(), photo, mask);

		filter.applyFilter(0.5f);
		assertEquals(255, Color.alpha(mask.getPixel(0, 0)));
		assertEquals(0, Color.alpha(mask.getPixel(1, 0)));

		filter.applyFilter(1f);
		assertEquals(255, Color.alpha(mask.getPixel(1, 0)));
		filter.release();
	}

	@Test
	public void gridTileDrawsTheLockWhereItsSizeObtainerPutsIt() {
		GridPictureImageView view = new GridPictureImageView(RuntimeEnvironment.getApplication());
		view.setLockSizeObtainer(new GridPictureImageView.SizeObtainer() {
			@Override
			public RectF getRect(RectF rectF, int imageWidth, int imageHeight, int areaWidth, int areaHeight) {
				return new RectF(areaWidth / 2f, areaHeight / 2f, areaWidth, areaHeight);
			}
		});
		view.setImages(filled(10, 10, Color.RED), filled(4, 4, Color.BLUE), null, null);
		view.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 40, 40);
		Bitmap drawn = filled(40, 40, Color.TRANSPARENT);
		view.draw(new Canvas(drawn));

		assertEquals(Color.RED, drawn.getPixel(10, 10));
		assertEquals(Color.BLUE, drawn.getPixel(30, 30));
	}
}
