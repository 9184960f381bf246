/*
 * Applies a typeface to a TextView only when the default locale matches one of a given set of
 * language codes. The codes are lowercased once in the constructor and compared against the
 * current language, such as "de", or the language and country joined with no separator, such as
 * "deat".
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Wrapper element to apply fonts depending on current locale.
 */
public class LocaleTypeface {

    private Typeface typeface;
    private Set<String> languages;

    public LocaleTypeface(Typeface typeface, String[] languages) {
        this.typeface = typeface;
        this.languages = new HashSet<>();
        for (String element : Arrays.asList(languages)) {
            // Locale.US keeps the lowercasing independent of the device locale.
            this.languages.add(element.toLowerCase(Locale.US));
        }
    }

    public LocaleTypeface(Context context, String assetPath, String[] languages) {
        this(Typeface.createFromAsset(context.getAssets(), assetPath), languages);
    }

    /**
     * Returns whether the typeface was set; when nothing matches, the view's typeface is left
     * unchanged.
     */
    public boolean applyTo(TextView textView) {
        if (languages.contains(currentLanguage()) || languages.contains(currentLanguageCountry())) {
            textView.setTypeface(typeface);
            return true;
        }
        return false;
    }

    protected String currentLanguage() {
        return Locale.getDefault().getLanguage().toLowerCase(Locale.US);
    }

    protected String currentLanguageCountry() {
        return currentLanguage() +
                Locale.getDefault().getCountry().toLowerCase(Locale.US);
    }
}
