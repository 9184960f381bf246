/*
 * A named crop given by width/height ratio. getCropRect keeps the full height when the image is
 * wider than the ratio and the full width otherwise, centred on the other axis. Equality covers
 * the exact class, the name resource and the ratio, so a deserialized crop matches the same crop
 * in a newly built list. CropTypeOrg returns the whole image.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Rect;

import java.io.Serializable;

/**
 * A crop by aspect ratio (width over height): the largest centred rectangle of that ratio inside
 * the image. Two crop types with the same name and ratio are equal, so a restored one is found
 * again in a freshly built list.
 */
public class CropType implements Serializable {
	/**
	 * Serializable with a fixed version, so saved instances can be read back after the class is
	 * recompiled.
	 */
	private static final long serialVersionUID = 1L;

	protected final int nameResId;
	protected final float ratio;

	public CropType(int nameResId, float ratio) { this.nameResId = nameResId; this.ratio = ratio; }

	public String getName(Context context) { return context.getString(nameResId); }

	/**
	 * Example: ratio 1 on 400x300 gives (50, 0, 350, 300); ratio 2 on 400x300 gives (0, 50, 400, 250).
	 */
	public Rect getCropRect(int width, int height) {
		// Example: ratio 0.75 on 400x300: 400 > 225, so cropWidth 225 and left (175)/2 = 87,
		// giving (87, 0, 312, 300). Integer division puts the odd pixel on the right.
		if (width > height * ratio) { int cropWidth = Math.round(height * ratio); int left = (width - cropWidth) / 2; return new Rect(left, 0, left + cropWidth, height); }
		// Images that exactly fit the ratio land here, and cropHeight equals height.
		int cropHeight = Math.round(width / ratio); int top = (height - cropHeight) / 2; return new Rect(0, top, width, top + cropHeight); }

	/**
	 * getClass() must match exactly, so a CropTypeOrg never equals a CropType of ratio 0 with the
	 * same name.
	 */
	@Override public boolean equals(Object o) { return o != null && o.getClass() == getClass() && ((CropType) o).nameResId == nameResId && ((CropType) o).ratio == ratio; }
	/**
	 * Uses the same two fields as equals, so equal crops hash alike; floatToIntBits matches the
	 * exact float comparison.
	 */
	@Override public int hashCode() { return 31 * nameResId + Float.floatToIntBits(ratio); }

	/**
	 * The original picture: no crop at all.
	 */
	public static class CropTypeOrg extends CropType {
		private static final long serialVersionUID = 1L;
		public CropTypeOrg(int nameResId) { super(nameResId, 0f); }
		/**
		 * The ratio 0 from the constructor is never used, since this override skips the division.
		 */
		@Override public Rect getCropRect(int width, int height) { return new Rect(0, 0, width, height); } }
}
