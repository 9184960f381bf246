/*
 * Describes a category of tattoo items, named either through a string resource or through a map of
 * localized names keyed by language, with an icon loaded from a file path, a resource or a
 * placeholder. It keeps maxLevel as the highest order among its TattooItem entries; addItems
 * updates it, and updateMaxLevel recomputes it from the whole list.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.mobile.bizo.common.LocaleHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TattooCategory {

    private String iconPath;

    private Integer nameResId;

    private Map<String, String> localizedNames = new HashMap<String, String>();

    private String description;

    private String key;

    private Integer iconResId;

    private List<BitmapCacheConfig> items;

    private boolean selected;

    private int sortOrder;

    /**
     * Starts at 0, so items with negative orders never lower it.
     */
    private int maxLevel;

    private int placeholderResId;

    private int priority;

    private String link;

    public TattooCategory(String key, int nameResId, int iconResId) {
        this(key, nameResId, iconResId, null, new HashMap<String, String>());
    }

    public TattooCategory(String key, String iconPath, Map<String, String> localizedNames) {
        this(key, null, null, iconPath, localizedNames);
    }

    /**
     * Only one naming source is filled: the resource id for built-in categories, or the icon path
     * and name map otherwise.
     */
    private TattooCategory(String key, Integer nameResId, Integer iconResId, String iconPath, Map<String, String> localizedNames) {
        this.key = key;
        this.nameResId = nameResId;
        this.iconResId = iconResId;
        this.iconPath = iconPath;
        this.localizedNames = localizedNames;
        this.items = new ArrayList<BitmapCacheConfig>();
        this.selected = false;
    }

    public void addItems(BitmapCacheConfig... items) {
        for (BitmapCacheConfig i : items) {
            this.items.add(i);
            if (i instanceof TattooItem) {
                maxLevel = Math.max(maxLevel, ((TattooItem) i).getOrder());
            }
        }
    }

    /**
     * Tries the file, then the icon resource, then the placeholder resource; placeholderResId
     * stays 0 unless setPlaceholderResId was called.
     */
    public Bitmap loadBitmap(Context context) {
        Bitmap bitmap = BitmapFactory.decodeFile(iconPath);
        if (bitmap == null && iconResId != null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), iconResId);
        }
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), placeholderResId);
        }
        return bitmap;
    }

    public String getIconPath() {
        return iconPath;
    }

    public int getNameResId() {
        return nameResId;
    }

    public Map<String, String> getLocalizedNames() {
        return localizedNames;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Uses the current language's entry when non-empty. Otherwise it uses the name resource or,
     * without one, the entry under the empty key, which may be null.
     */
    public String getLocalizedName(Context c) {
        String name = null;
        if (localizedNames != null) {
            name = localizedNames.get(LocaleHelper.getCurrentLanguage());
        }

        if (TextUtils.isEmpty(name)) {
            if (nameResId != null) {
                name = c.getString(nameResId);
            } else {
                name = localizedNames != null ? localizedNames.get("") : null;
            }
        }
        return name;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public String getKey() {
        return key;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getIconResId() {
        return iconResId;
    }

    /**
     * Returns the live list, so callers that change it directly need updateMaxLevel afterward.
     */
    public List<BitmapCacheConfig> getItems() {
        return items;
    }

    public int getPriority() {
        return priority;
    }

    public String getLink() {
        return link;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Pro status comes only from the key prefix.
     */
    public boolean isProOnly() {
        return key.startsWith("pro_only");
    }

    public void setSelected2(boolean selected) {
        this.selected = selected;
    }

    public void setPlaceholderResId(int placeholderResId) {
        this.placeholderResId = placeholderResId;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public void setLocalizedNames(Map<String, String> localizedNames) {
        this.localizedNames = localizedNames;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setLink(String link) {
        this.link = link;
    }

    /**
     * Rebuilds from zero, so removed items no longer count.
     */
    public void updateMaxLevel() {
        maxLevel = 0;
        for (BitmapCacheConfig i : items) {
            if (i instanceof TattooItem) {
                maxLevel = Math.max(maxLevel, ((TattooItem) i).getOrder());
            }
        }
    }

}
