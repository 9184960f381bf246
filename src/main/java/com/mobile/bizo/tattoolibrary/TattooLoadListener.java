/*
 * Three callbacks for loading a tattoo into the editor, each given the tattoo concerned: started,
 * loaded, or failed.
 */
package com.mobile.bizo.tattoolibrary;

/**
 * Told by MainActivity how loading a chosen tattoo into the open editor goes.
 */
public interface TattooLoadListener {
	public void onTattooLoading(TattooItem tattoo);
	public void onTattooLoaded(TattooItem tattoo);
	public void onTattooLoadFailed(TattooItem tattoo);
}
