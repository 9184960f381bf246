package com.mobile.bizo.tattoolibrary;

/**
 * Mutable holder. data starts null and is untyped, so callers must cast it back to whatever they
 * stored.
 */
public class CachedEntry {

    private Object data;
    private boolean enabled;
    private boolean visible;
    private String name;

    public CachedEntry(boolean enabled, boolean visible, String name) {
        this.enabled = enabled;
        this.visible = visible;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Object getData() {
        return data;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
