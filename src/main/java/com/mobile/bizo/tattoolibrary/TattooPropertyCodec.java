/*
 * Converts a list of TattooEffect objects to one ";"-separated string and back; BaseParams stores
 * the undo list in this form. serializeProperties joins each effect's serialize() output, and
 * parseProperties splits the string again and picks the effect class by the known key that the
 * entry's key starts with. The round trip holds only if no serialized effect itself contains ";".
 */
package com.mobile.bizo.tattoolibrary;

import android.util.Log;

import java.util.LinkedList;
import java.util.List;

public class TattooPropertyCodec {
    // keys for properties
    public static final String positionKey = "position";
    public static final String eraseKey = "erase";
    public static final String transparencyKey = "transparency";
    public static final String heightKey = "height";
    public static final String widthKey = "width";
    public static final String flipVerticalKey = "flipVertical";
    public static final String flipHorizontalKey = "flipHorizontal";
    public static final String colorKey = "color";
    public static final String contrastKey = "contrast";
    public static final String brightnessKey = "brightness";
    public static final String blurKey = "blur";
    public static final String addKey = "add";
    public static final String separator = ";";

    // deserialize effect properties
    public static LinkedList<TattooEffect> parseProperties(String serializedList) {
        // An empty input gives an empty list: "".split returns one empty element, and the length
        // check keeps it from being parsed as an entry.
        LinkedList<TattooEffect> properties = new LinkedList<TattooEffect>();

        String[] splitProps = serializedList.split(separator);

        if (serializedList.length() > 0) {
            for (String propString : splitProps) {
                // Keys match by prefix, so a key with extra trailing characters still maps to its
                // effect; no listed key is a prefix of another, so the order of the branches does
                // not change the result.
                String key = TattooEffect.keyOf(propString);

                TattooEffect prop = null;
                if (key.startsWith(positionKey)) {
                    prop = new PositionEffect(propString);
                } else if (key.startsWith(eraseKey)) {
                    // The erase and both flip effects carry no value, so they are built without
                    // the entry string.
                    prop = new EraseEffect();
                } else if (key.startsWith(transparencyKey)) {
                        prop = new TransparencyProperty(propString);
                } else if (key.startsWith(heightKey)) {
                        prop = new HeightEffect(propString);
                } else if (key.startsWith(widthKey)) {
                    prop = new WidthProperty(propString);
                } else if (key.startsWith(flipHorizontalKey)) {
                    prop = new FlipHorizontalEffect();
                } else if (key.startsWith(flipVerticalKey)) {
                    prop = new FlipVerticalEffect();
                } else if (key.startsWith(colorKey)) {
                    prop = new ColorEffect(propString);
                } else if (key.startsWith(contrastKey)) {
                    prop = new ContrastEffect(propString);
                } else if (key.startsWith(brightnessKey)) {
                    prop = new BrightnessEffect(propString);
                } else if (key.startsWith(blurKey)) {
                    prop = new BlurEffect(propString);
                } else if (key.startsWith(addKey)) {
                    prop = new AddEffectAction(propString);
                } else {
                    // Unknown entries are logged and dropped, and the rest of the list still
                    // loads.
                    Log.i("TattooPropertyManager", "Unknown property for savedInstance: " + propString);
                }

                if (prop != null) {
                    properties.add(prop);
                }
            }
        }

        return properties;
    }

    /**
     * Effects serializing to "a" and "b" give "a;b"; an empty list gives "".
     */
    public static String serializeProperties(List<TattooEffect> properties) {
        StringBuilder sb = new StringBuilder();

        for (TattooEffect prop : properties) {
            sb.append(prop.serialize());
            sb.append(separator);
        }

        // remove last separator
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

}
