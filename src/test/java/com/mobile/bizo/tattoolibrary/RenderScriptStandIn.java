/*
 * ShadowPixelAllocation gives each Allocation a byte array of width·height·4. createFromBitmap
 * fills it from the source bitmap, while createTyped leaves it zeroed. ShadowGaussianBlur keeps
 * the radius and input from its setters, and its forEach reads the input shadow's bytes and writes
 * the blurred bytes into the output shadow's array. So setInput must come before forEach, and both
 * allocations must come from the shadowed factories, otherwise their arrays are null.
 */
package com.mobile.bizo.tattoolibrary;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RSIllegalArgumentException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.Type;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.nio.ByteBuffer;

/**
 * Stand-in for the RenderScript runtime, which has no native part under Robolectric (its own
 * ShadowRenderScript only lets the objects be created). These shadows, registered in
 * robolectric.properties, keep an allocation's four bytes per pixel in memory, copied to and from
 * bitmaps as raw pixel memory the way the runtime does (so a decoded, immutable bitmap takes the
 * result too), and run ScriptIntrinsicBlur as a plain Gaussian blur of its input, so BitmapBlur,
 * TattooLoadTask, EffectEditorModel and RenderScriptFilter get their output computed from their
 * input.
 */
public class RenderScriptStandIn {

	@Implements(Allocation.class)
	public static class ShadowPixelAllocation {
		/**
		 * Raw bitmap memory, four bytes per pixel in the bitmap's own order. It stays null until a
		 * factory allocates it, and while null copyTo and copyFrom do nothing.
		 */
		byte[] pixels;
		int width, height;

		/**
		 * Calls the original factory through the reflector so the Allocation and its Robolectric
		 * state are built as usual, then sizes and fills this shadow from the bitmap.
		 */
		@Implementation protected static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap, Allocation.MipmapControl mips, int usage) {
			Allocation allocation = reflector(AllocationReflector.class).createFromBitmap(rs, bitmap, mips, usage);
			ShadowPixelAllocation shadow = Shadow.extract(allocation);
			shadow.allocate(bitmap.getWidth(), bitmap.getHeight());
			shadow.copyFrom(bitmap);
			return allocation; }

		@Implementation protected static Allocation createTyped(RenderScript rs, Type type) {
			// A one-dimensional type reports Y as 0, so the height is raised to 1 to give it
			// width·4 bytes, e.g. 256 bytes for X of 64.
			Allocation allocation = reflector(AllocationReflector.class).createTyped(rs, type);
			((ShadowPixelAllocation) Shadow.extract(allocation)).allocate(type.getX(), Math.max(1, type.getY()));
			return allocation; }

		/**
		 * The array is copied as is, without any format conversion, so the bitmap must have the
		 * allocation's size and four bytes per pixel.
		 */
		@Implementation protected void copyTo(Bitmap bitmap) { if (pixels != null) bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels)); }

		@Implementation protected void copyFrom(Bitmap bitmap) { if (pixels != null) bitmap.copyPixelsToBuffer(ByteBuffer.wrap(pixels)); }

		private void allocate(int width, int height) { this.width = width; this.height = height; pixels = new byte[width * height * 4]; } }

	@ForType(Allocation.class)
	interface AllocationReflector {
		@Static @Direct Allocation createFromBitmap(RenderScript rs, Bitmap bitmap, Allocation.MipmapControl mips, int usage);
		@Static @Direct Allocation createTyped(RenderScript rs, Type type); }

	@Implements(ScriptIntrinsicBlur.class)
	public static class ShadowGaussianBlur {
		/**
		 * Radius 5 is used until setRadius is called. setRadius rejects zero, negatives and
		 * anything above 25.
		 */
		private float radius = 5f;
		private Allocation input;

		@Implementation protected void setRadius(float radius) {
			if (radius <= 0 || radius > 25) throw new RSIllegalArgumentException("Radius out of range (0 < r <= 25).");
			this.radius = radius; }

		@Implementation protected void setInput(Allocation input) { this.input = input; }

		/**
		 * Separable Gaussian with the intrinsic's sigma (0.4 r + 0.6), on each of the four bytes of
		 * a pixel, with the edge pixels repeated.
		 */
		@Implementation protected void forEach(Allocation output) {
			ShadowPixelAllocation in = Shadow.extract(input), out = Shadow.extract(output);
			// For radius 5: half = 5, giving 11 weights, with sigma = 2.6. Each weight is
			// exp(−i²/(2σ²)) divided by their sum, so the weights add to 1 and a flat area keeps
			// its value. A radius of 2.5 rounds up to half = 3.
			int half = (int) Math.ceil(radius); double sigma = 0.4 * radius + 0.6;
			double[] weights = new double[2 * half + 1]; double sum = 0;
			for (int i = -half; i <= half; i++) sum += weights[i + half] = Math.exp(-i * i / (2 * sigma * sigma));
			for (int i = 0; i < weights.length; i++) weights[i] /= sum;
			// Runs the horizontal pass into a temporary array, then the vertical pass. The result
			// is copied into the output's existing array, which must not have more bytes than the
			// input's.
			byte[] rows = blurPass(in.pixels, in.width, in.height, weights, true);
			System.arraycopy(blurPass(rows, in.width, in.height, weights, false), 0, out.pixels, 0, out.pixels.length); }

		/**
		 * Every byte, alpha included, is blurred on its own. & 0xFF reads it as 0 to 255, and the
		 * rounded sum is capped at 255 before it is stored back as a byte.
		 */
		private static byte[] blurPass(byte[] src, int width, int height, double[] weights, boolean horizontal) {
			int half = weights.length / 2; byte[] dst = new byte[src.length];
			for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) for (int c = 0; c < 4; c++) {
				double value = 0;
				for (int k = -half; k <= half; k++) {
					int sx = horizontal ? Math.min(width - 1, Math.max(0, x + k)) : x, sy = horizontal ? y : Math.min(height - 1, Math.max(0, y + k));
					value += weights[k + half] * (src[(sy * width + sx) * 4 + c] & 0xFF); }
				dst[(y * width + x) * 4 + c] = (byte) Math.min(255, Math.round(value)); }
			return dst; } }
}
