/*
 * Defines a fixed set of color filters, each pairing an Android ColorMatrix with a name string
 * resource and an icon drawable resource. Some constants give their 4x5 matrix as a literal array.
 * The rest chain brightness, contrast, hue rotation, saturation and sepia steps through
 * MatrixBuilder, which starts from the identity and post-concatenates each step so that steps take
 * effect in the order they are written. Every matrix is built once, when the enum class
 * initializes, and getMatrix then hands out that same instance.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.ColorMatrix;

public enum EffectFilter {
	/**
	 * The default ColorMatrix is the identity, so this filter leaves every pixel unchanged.
	 */
	NONE(new ColorMatrix(), R.string.effect_filter_none, R.drawable.filter_no_filter),
	/**
	 * Each color channel becomes the same weighted sum 0.213R + 0.715G + 0.072B and alpha is kept,
	 * so pure red (255, 0, 0) turns into a gray of about 54.
	 */
	GRAYSCALE(new ColorMatrix(new float[] { .213f, .715f, .072f, 0, 0, .213f, .715f, .072f, 0, 0, .213f, .715f, .072f, 0, 0, 0, 0, 0, 1, 0 }),
			R.string.effect_filter_grayscale, R.drawable.filter_grayscale),
	/**
	 * Full-strength sepia: sepiaMatrix(1) yields these same coefficients. Bright input overshoots
	 * and is clamped, e.g. white gives R = 255 * 1.351, about 345, shown as 255.
	 */
	SEPIA(new ColorMatrix(new float[] { .393f, .769f, .189f, 0, 0, .349f, .686f, .168f, 0, 0, .272f, .534f, .131f, 0, 0, 0, 0, 0, 1, 0 }),
			R.string.effect_filter_sepia, R.drawable.filter_sepia),
	/**
	 * The fourth column multiplies alpha, so each channel becomes A - channel rather than 255 -
	 * channel; an opaque pixel with R = 55 gets 255 - 55 = 200.
	 */
	INVERT(new ColorMatrix(new float[] { -1, 0, 0, 1, 0, 0, -1, 0, 1, 0, 0, 0, -1, 1, 0, 0, 0, 0, 1, 0 }),
			R.string.effect_filter_invert, R.drawable.filter_invert),
	/**
	 * Each channel becomes 1.5 * (R + G + B) - 255, which drives most pixels to an extreme: a sum
	 * of 170 or less gives 0, a sum of 340 or more gives 255, and mid gray (128 each) gives 321,
	 * clamped to white.
	 */
	BLACK_WHITE(new ColorMatrix(new float[] { 1.5f, 1.5f, 1.5f, 0, -255, 1.5f, 1.5f, 1.5f, 0, -255, 1.5f, 1.5f, 1.5f, 0, -255, 0, 0, 0, 1, 0 }),
			R.string.effect_filter_bw, R.drawable.filter_black_white),
	POLAROID(new ColorMatrix(new float[] { 1.438f, -.122f, -.016f, 0, -7.5f, -.062f, 1.378f, -.016f, 0, 12.5f, -.062f, -.122f, 1.483f, 0, -5.0f, 0, 0, 0, 1, 0 }),
			R.string.effect_filter_polaroid, R.drawable.filter_polaroid),
	XRAY(invertMatrix(), R.string.effect_filter_xray, R.drawable.filter_xray),
	/**
	 * Steps apply left to right: sepia first, then hue rotation, saturation and contrast.
	 * Reordering them changes the result, because the matrices do not in general commute.
	 */
	_1977(new MatrixBuilder().withSepia(.5f).withHueRotate(330).withSaturation(1.2f).withContrast(.8f).build(),
			R.string.effect_filter_1977, R.drawable.filter__1977),
	AMARO(new MatrixBuilder().withHueRotate(350).withContrast(.9f).withBrightness(1.1f).withSaturation(1.5f).build(),
			R.string.effect_filter_amaro, R.drawable.filter_amaro),
	BRANNAN(new MatrixBuilder().withSepia(.5f).withContrast(1.4f).build(),
			R.string.effect_filter_brannan, R.drawable.filter_brannan),
	EARLYBIRD(new MatrixBuilder().withSepia(.4f).withSaturation(1.6f).withContrast(1.1f).withBrightness(.9f).withHueRotate(350).build(),
			R.string.effect_filter_earlybird, R.drawable.filter_earlybird),
	HEFE(new MatrixBuilder().withContrast(1.3f).withSepia(.3f).withSaturation(1.3f).withHueRotate(350).withBrightness(.95f).build(),
			R.string.effect_filter_hefe, R.drawable.filter_hefe),
	HUDSON(new MatrixBuilder().withContrast(1.2f).withBrightness(.9f).withHueRotate(350).build(),
			R.string.effect_filter_hudson, R.drawable.filter_hudson),
	INKWELL(new MatrixBuilder().withSaturation(0).withBrightness(1.2f).withContrast(1.05f).build(),
			R.string.effect_filter_inkwell, R.drawable.filter_inkwell),
	KELVIN(new MatrixBuilder().withSepia(.4f).withSaturation(2.4f).withBrightness(1.3f).withContrast(1.0f).build(),
			R.string.effect_filter_kelvin, R.drawable.filter_kelvin),
	LOFI(new MatrixBuilder().withContrast(1.4f).withBrightness(.9f).withSepia(0.05f).build(),
			R.string.effect_filter_lofi, R.drawable.filter_lofi),
	MAYFAIR(new MatrixBuilder().withSaturation(1.4f).withContrast(1.1f).build(),
			R.string.effect_filter_mayfair, R.drawable.filter_mayfair),
	NASHVILLE(new MatrixBuilder().withSepia(.4f).withSaturation(1.5f).withContrast(.9f).withBrightness(1.1f).withHueRotate(345).build(),
			R.string.effect_filter_nashville, R.drawable.filter_nashville),
	RISE(new MatrixBuilder().withSaturation(1.4f).withSepia(.25f).withHueRotate(345).withContrast(.8f).withBrightness(1.1f).build(),
			R.string.effect_filter_rise, R.drawable.filter_rise),
	SIERRA(new MatrixBuilder().withContrast(.8f).withSaturation(1.2f).withSepia(.15f).build(),
			R.string.effect_filter_sierra, R.drawable.filter_sierra),
	SUTRO(new MatrixBuilder().withBrightness(.75f).withContrast(1.3f).withSepia(.5f).withHueRotate(335).build(),
			R.string.effect_filter_sutro, R.drawable.filter_sutro),
	TOASTER(new MatrixBuilder().withSepia(.4f).withSaturation(2.5f).withHueRotate(330).withContrast(.67f).build(),
			R.string.effect_filter_toaster, R.drawable.filter_toaster),
	VALENCIA(new MatrixBuilder().withSepia(.15f).withSaturation(1.5f).withContrast(.9f).build(),
			R.string.effect_filter_valencia, R.drawable.filter_valencia),
	WALDEN(new MatrixBuilder().withSepia(.35f).withContrast(.9f).withBrightness(1.1f).withHueRotate(350).withSaturation(1.5f).build(),
			R.string.effect_filter_walden, R.drawable.filter_walden),
	WILLOW(new MatrixBuilder().withSaturation(.02f).withContrast(.85f).withBrightness(1.2f).withSepia(.02f).build(),
			R.string.effect_filter_willow, R.drawable.filter_willow),
	XPRO(new MatrixBuilder().withContrast(1.3f).withBrightness(.8f).withSepia(.3f).withSaturation(1.5f).withHueRotate(340).build(),
			R.string.effect_filter_xpro, R.drawable.filter_xpro);

	private final ColorMatrix matrix;
	public final int nameResId;
	public final int iconResId;

	EffectFilter(ColorMatrix matrix, int nameResId, int iconResId) {
		this.matrix = matrix;
		this.nameResId = nameResId;
		this.iconResId = iconResId;
	}

	/**
	 * Returns the constant's own instance, not a copy, so any change a caller makes to it is seen
	 * by every later caller of this filter.
	 */
	public ColorMatrix getMatrix() {
		return matrix;
	}

	/**
	 * Resolves nameResId through the given context, so the text follows that context's locale and
	 * resources.
	 */
	public String getName(Context context) {
		return context.getString(nameResId);
	}

	/**
	 * Adds a fixed offset to R, G and B rather than scaling them: 1.1 adds 25.5, 0.75 subtracts
	 * 63.75, and 1 gives the identity.
	 */
	private static ColorMatrix brightnessMatrix(float brightness) {
		float value = (brightness - 1) * 255;
		ColorMatrix result = new ColorMatrix(new float[] { 1, 0, 0, 0, value, 0, 1, 0, 0, value, 0, 0, 1, 0, value, 0, 0, 0, 1, 0 });

		return result;
	}

	/**
	 * Scales each channel by contrast around the midpoint 127.5, and the offset (1 - c) / 2 * 255
	 * keeps that midpoint fixed. With c = 1.3 the offset is -38.25, so 127.5 maps to 165.75 -
	 * 38.25 = 127.5 while 200 maps to 221.75.
	 */
	private static ColorMatrix contrastMatrix(float contrast) {
		float value = ((1.0f - contrast) / 2.0f) * 255.0f;
		ColorMatrix result = new ColorMatrix(new float[] { contrast, 0, 0, 0, value, 0, contrast, 0, 0, value, 0, 0, contrast, 0, value, 0, 0, 0, 1, 0 });

		return result;
	}

	private static ColorMatrix filter1977Matrix() {
		ColorMatrix result = sepiaMatrix(0.5f);
		result.preConcat(hueRotateMatrix(330));
		result.preConcat(saturationMatrix(1.2f));
		result.preConcat(contrastMatrix(0.8f));

		return result;
	}

	/**
	 * Takes degrees and converts them to radians. The luminance weights sum to 1 and the sine
	 * terms of each row cancel, so every row sums to 1 and grays stay unchanged at any angle. At 0
	 * degrees (cos 1, sin 0) the result is the identity.
	 */
	private static ColorMatrix hueRotateMatrix(float hue) {
		hue = (float) (hue * Math.PI / 180);

		float cosVal = (float) Math.cos(hue);
		float sinVal = (float) Math.sin(hue);
		float lumR = 0.213f;
		float lumG = 0.715f;
		float lumB = 0.072f;

		float[] mat = new float[] {
				lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG), lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
				lumR + cosVal * (-lumR) + sinVal * (0.143f), lumG + cosVal * (1 - lumG) + sinVal * (0.140f), lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
				lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * (lumG), lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0, 0, 0, 0,
				1, 0 };

		return new ColorMatrix(mat);
	}

	private static ColorMatrix kelvinMatrix() {
		ColorMatrix result = sepiaMatrix(0.4f);
		result.postConcat(saturationMatrix(2.4f));
		result.postConcat(brightnessMatrix(1.3f));

		return result;
	}

	private static ColorMatrix mayfairMatrix() {
		ColorMatrix result = saturationMatrix(1.4f);
		result.postConcat(contrastMatrix(1.1f));

		return result;
	}

	/**
	 * Uses ColorMatrix.setSaturation: 0 removes all color, as INKWELL does, 1 is the identity, and
	 * values above 1 exaggerate color.
	 */
	private static ColorMatrix saturationMatrix(float saturation) {
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(saturation);

		return matrix;
	}

	/**
	 * Blends the identity, weighted 1 - sepia, with the full sepia matrix, weighted sepia. With
	 * sepia = 0.5 the red row is 0.5 + 0.1965 = 0.6965, 0.3845, 0.0945, and alpha passes through
	 * unchanged.
	 */
	private static ColorMatrix sepiaMatrix(float sepia) {
		float r, g, b, a = 1;
		
		r = 1 - sepia;
		g = 1 - sepia;
		b = 1 - sepia;
		
		float[] mat = new float[] { 
				r + (sepia * .393f), sepia * .769f, sepia * .189f, 0, 0,
				sepia * .349f, g + (sepia * .686f), sepia * .168f, 0, 0,
				sepia * .272f, sepia * .534f, b + (sepia * .131f), 0, 0,
				0, 0, 0, a, 0 };
		
		return new ColorMatrix(mat);
	}

	private static ColorMatrix sutroMatrix() {
		ColorMatrix result = brightnessMatrix(0.75f);
		result.postConcat(contrastMatrix(1.3f));
		result.postConcat(sepiaMatrix(0.5f));
		result.postConcat(hueRotateMatrix(335));

		return result;
	}

	private static ColorMatrix toasterMatrix() {
		ColorMatrix result = sepiaMatrix(0.4f);
		result.postConcat(saturationMatrix(2.5f));
		result.postConcat(hueRotateMatrix(330));
		result.postConcat(contrastMatrix(0.67f));

		return result;
	}

	private static ColorMatrix waldenMatrix() {
		ColorMatrix result = sepiaMatrix(0.35f);
		result.postConcat(contrastMatrix(0.9f));
		result.postConcat(brightnessMatrix(1.1f));
		result.postConcat(hueRotateMatrix(350));
		result.postConcat(saturationMatrix(1.5f));

		return result;
	}

	private static ColorMatrix xproMatrix() {
		ColorMatrix result = contrastMatrix(1.3f);
		result.postConcat(brightnessMatrix(0.8f));
		result.postConcat(sepiaMatrix(0.3f));
		result.postConcat(saturationMatrix(1.5f));
		result.postConcat(hueRotateMatrix(340));

		return result;
	}

	/**
	 * Unlike INVERT, the first matrix subtracts each channel from the constant 255 and ignores
	 * alpha. The post-concatenated matrix then turns the inverted color gray with weights 0.3,
	 * 0.59 and 0.11 and adds 40 to green and 50 to blue, so a white pixel becomes (0, 0, 0) and
	 * then (0, 40, 50).
	 */
	private static ColorMatrix invertMatrix() {
		ColorMatrix result = new ColorMatrix(new float[] { 
				-1, 0, 0, 0, 255, 
				0, -1, 0, 0, 255, 
				0, 0, -1, 0, 255, 
				0, 0, 0, 1, 0 });
		result.postConcat(new ColorMatrix(new float[] { 
				0.3f, 0.59f, 0.11f, 0, 0,
				0.3f, 0.59f, 0.11f, 0, 40,
				0.3f, 0.59f, 0.11f, 0, 50,
				0, 0, 0, 1, 0 }));

		return result;
	}

	private static class MatrixBuilder {
		private final ColorMatrix matrix;

		public MatrixBuilder() {
			matrix = new ColorMatrix();
		}

		/**
		 * Returns the builder's own matrix, so a with call made after build would still change it.
		 */
		public ColorMatrix build() {
			return matrix;
		}

		public MatrixBuilder withBrightness(float brightness) {
			matrix.postConcat(brightnessMatrix(brightness));

			return this;
		}

		public MatrixBuilder withContrast(float contrast) {
			matrix.postConcat(contrastMatrix(contrast));

			return this;
		}

		public MatrixBuilder withHueRotate(float hue) {
			matrix.postConcat(hueRotateMatrix(hue));

			return this;
		}

		public MatrixBuilder withSaturation(float saturation) {
			matrix.postConcat(saturationMatrix(saturation));

			return this;
		}

		public MatrixBuilder withSepia(float sepia) {
			matrix.postConcat(sepiaMatrix(sepia));

			return this;
		}
	}
}
