package com.google.android.gms.ads;

import android.os.Bundle;

/**
 * Stand-in for the AdMob SDK (Google Mobile Ads) AdRequest: a plain request object, sent nowhere.
 */
public class AdRequest {

	public static class Builder {

		/**
		 * Ignores the extras, unlike the AdMob SDK, which keeps them.
		 */
		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
