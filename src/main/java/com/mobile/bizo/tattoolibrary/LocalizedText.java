/*
 * Text that resolves to a translation for the current language, a fallback translation, or an
 * Android string resource, in that order.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;

import com.mobile.bizo.common.LocaleHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Localized text entry.
 */
public class LocalizedText {

    private String key;

    /**
     * Null for entries built from a translations map.
     */
    private Integer resourceId;

    /**
     * Replaced by the constructors and setTranslations and may become null, which resolve
     * tolerates.
     */
    private Map<String, String> translations = new HashMap<String, String>();

    public LocalizedText(String key, Integer resourceId) {
        this(key, resourceId, new HashMap<String, String>());
    }

    public LocalizedText(String key, Map<String, String> translations) {
        this(key, null, translations);
    }

    private LocalizedText(String key, Integer resourceId, Map<String, String> translations) {
        this.key = key;
        this.resourceId = resourceId;
        this.translations = translations;
    }

    public Integer getResourceId() {
        return resourceId;
    }

    public String getKey() {
        return key;
    }

    public Map<String, String> getTranslations() {
        return translations;
    }

    public void setTranslations(Map<String, String> translations) {
        this.translations = translations;
    }

    /**
     * Looks up the current language, then the entry keyed by an empty string, then the resource
     * id. Returns null when none of them yields text, including when translations is null and no
     * resource id was given.
     */
    public String resolve(Context context) {
        String result = null;

        if (translations != null) {
            result = translations.get(LocaleHelper.getCurrentLanguage());
            if (result == null) {
                result = translations.get("");
            }
        }
        if (result == null && resourceId != null) {
            result = context.getString(resourceId);
        }
        return result;
    }
}
