package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the AdMob SDK (Google Mobile Ads) banner view; see BaseAdView.
 */
public final class AdView extends BaseAdView {

	public AdView(Context context) {
		super(context);
	}
}
