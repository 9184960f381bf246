/*
 * Describes one serializable entry of the editor's option lists: its name and icon resources, its
 * OptionType, the layers it works on, where it is laid out and whether it is highlighted. All
 * fields are final, so an option is fixed once built.
 */
package com.mobile.bizo.tattoolibrary;

import java.io.Serializable;

/**
 * One entry of the editor's option lists: its label and icon, what it does, which layers it works
 * on and where it sits. Highlighted options are marked in the lists.
 */
public class OptionElement implements Serializable {
	/**
	 * Fixed so that saved options still deserialize. OptionAdapter then matches them to its own
	 * instances by type.
	 */
	private static final long serialVersionUID = 1L;

	public static enum OptionType {
		ADD_TATTOO, BLUR, BRIGHTNESS, COLOR, CONTRAST, CROP, ERASE, FILTERS, FLIP, FLIP_HORIZONTAL, FLIP_VERTICAL, HEIGHT,
		LAYERS, MENU, OPACITY, RATE, RESET, ROTATE_CCW, ROTATE_CW, SEPARATOR, SHARE, TATTOO, WIDTH, ZOOM }

	public static enum LayoutType { UPPER_ROW, LOWER_ROW, SEPARATOR }

	public static enum SupportedLayers {
		PHOTO, TATTOO, BOTH;
		/**
		 * BOTH covers either layer type, the others only themselves.
		 */
		public boolean supports(SupportedLayers layers) { return this == BOTH || this == layers; } }

	public final int nameResId;
	public final int iconResId;
	public final OptionType type;
	public final SupportedLayers supportedLayers;
	public final LayoutType layoutType;
	public final boolean highlighted;

	public OptionElement(int nameResId, int iconResId, OptionType type, SupportedLayers supportedLayers, LayoutType layoutType) {
		this(nameResId, iconResId, type, supportedLayers, layoutType, false); }

	public OptionElement(int nameResId, int iconResId, OptionType type, SupportedLayers supportedLayers, LayoutType layoutType, boolean highlighted) {
		this.nameResId = nameResId; this.iconResId = iconResId; this.type = type; this.supportedLayers = supportedLayers; this.layoutType = layoutType; this.highlighted = highlighted; }
}
