/*
 * A ResourcePicture built from a resource id, a path and an overlay, which never reports itself as
 * toggleable.
 */
package com.mobile.bizo.tattoolibrary;

public class TattooMenuItem extends ResourcePicture {

    public TattooMenuItem(int resourceId, String path, String overlay) {
        super(resourceId, path, true, -1, false, false);
        setOverlay(overlay);
    }

    @Override
    public boolean isToggleable() {
        return false;
    }
}
