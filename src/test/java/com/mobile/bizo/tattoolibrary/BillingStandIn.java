/*
 * Shadows the billing client so tests run without the store. Every client in a test shares the
 * static held purchases and the launched SKU log, and each query rebuilds the catalogue from the
 * running TattooLibraryApp. Each shadowed call returns at once and posts its listener callback to
 * the main looper through answer(), so a test must idle the looper to see a result. Tests add
 * purchases with hold() and must call reset() after each test, since these statics outlive
 * Robolectric's own resets.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.mobile.bizo.promotion.PromotionData;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Host stand-in for the Play store's billing service, registered in robolectric.properties: the
 * served billing client's BillingClientImpl (what BillingClient.newBuilder(...).build() returns)
 * answers here instead of binding to the store, which this host lacks. The connection is set up;
 * the store holds no purchases unless a test's own call holds one; its catalogue has one price for
 * each SKU that TattooLibraryApp names; a launched purchase flow is left by the user without paying
 * (USER_CANCELED). Each answer comes on the main thread, after the call returns, as the client's do.
 */
public class BillingStandIn {

	/**
	 * Static, so every client sees the same purchases; only reset() clears it.
	 */
	private static final List<Purchase> held = new ArrayList<>();

	/**
	 * The SKUs whose purchase flow was launched, in order.
	 */
	public static final List<String> launched = new ArrayList<>();

	/**
	 * A purchase the store then holds, until the test ends.
	 */
	public static void hold(Purchase purchase) {
		held.add(purchase);
	}

	/**
	 * The catalogue, SKU to its type and price.
	 */
	private static Map<String, String[]> catalogue() {
		// Each call reads the ids from the running app, so the catalogue follows the app's current
		// configuration.
		TattooLibraryApp app = (TattooLibraryApp) RuntimeEnvironment.getApplication();
		Map<String, String[]> catalogue = new HashMap<>();
		catalogue.put(app.getProFeatureName(), new String[] { BillingClient.SkuType.INAPP, "$4.99" });
		catalogue.put(app.getUnlockProductId(), new String[] { BillingClient.SkuType.INAPP, "$1.99" });
		catalogue.put(app.getSecondaryTrackingId(), new String[] { BillingClient.SkuType.SUBS, "$0.99" });
		PromotionData promotion = app.getPromotionData();
		// The promotion SKU is sold only while the app has promotion data.
		if (promotion != null) {
			catalogue.put(promotion.getSku(), new String[] { BillingClient.SkuType.INAPP, "$2.99" });
		}
		return catalogue;
	}

	private static BillingResult result(int responseCode) {
		return BillingResult.newBuilder().setResponseCode(responseCode).build();
	}

	private static void answer(Runnable answer) {
		// Posting rather than calling makes the answer arrive after the shadowed method returns,
		// and only when the main looper runs.
		new Handler(Looper.getMainLooper()).post(answer);
	}

	@Implements(className = "com.android.billingclient.api.BillingClientImpl")
	public static class ShadowStoreBillingClient {
		/**
		 * Captured at construction; launchBillingFlow reports the cancelled purchase through it.
		 */
		private PurchasesUpdatedListener purchasesListener;

		/**
		 * Called by the tests that use the store, after each test: Robolectric resets only its own shadows.
		 */
		public static void reset() {
			held.clear();
			launched.clear();
		}

		/**
		 * Replaces the client's constructor. Its parameter list must match the billing library's
		 * constructor, or Robolectric will not apply it. Only the purchases listener is kept.
		 */
		@Implementation
		protected void __constructor__(String version, boolean pendingPurchases, Context context, PurchasesUpdatedListener listener,
				@ClassName("com.android.billingclient.api.zzc") Object alternativeBillingListener) {
			purchasesListener = listener;
		}

		@Implementation
		protected void startConnection(final BillingClientStateListener listener) {
			// The connection always succeeds.
			answer(() -> listener.onBillingSetupFinished(result(BillingClient.BillingResponseCode.OK)));
		}

		@Implementation
		protected void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
			final List<Purchase> purchases = new ArrayList<>();
			Map<String, String[]> catalogue = catalogue();
			for (Purchase purchase : held) {
				// A purchase is matched by its first SKU; a purchase whose SKU is not in the
				// catalogue is never returned.
				String[] item = catalogue.get(purchase.getSkus().get(0));
				// Only purchases of the requested type, INAPP or SUBS, are answered.
				if (item != null && item[0].equals(skuType)) {
					purchases.add(purchase);
				}
			}
			answer(() -> listener.onQueryPurchasesResponse(result(BillingClient.BillingResponseCode.OK), purchases));
		}

		@Implementation
		protected void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
			final List<SkuDetails> details = new ArrayList<>();
			Map<String, String[]> catalogue = catalogue();
			for (String sku : params.getSkusList()) {
				String[] item = catalogue.get(sku);
				// Unknown SKUs and SKUs of the other type are left out of the answer rather than
				// reported as errors.
				if (item != null && item[0].equals(params.getSkuType())) {
					try {
						// Each SkuDetails is parsed from JSON holding productId, type and price.
						details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", item[0]).put("price", item[1]).toString()));
					} catch (JSONException e) {
						// Rethrown unchecked so the shadow keeps the real method's signature.
						throw new IllegalStateException(e);
					}
				}
			}
			answer(() -> listener.onSkuDetailsResponse(result(BillingClient.BillingResponseCode.OK), details));
		}

		@Implementation
		protected BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
			// zze(): the flow's SkuDetails, under the name the served client gives its getter
			for (Object details : params.zze()) {
				launched.add(((SkuDetails) details).getSku());
			}
			// The listener hears USER_CANCELED with no purchases, so a launched flow never buys
			// anything.
			answer(() -> purchasesListener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null));
			// The launch itself reports OK at once, before the cancellation is delivered.
			return result(BillingClient.BillingResponseCode.OK);
		}

		@Implementation
		protected void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
			// Acknowledging always succeeds and does not change the held purchases.
			answer(() -> listener.onAcknowledgePurchaseResponse(result(BillingClient.BillingResponseCode.OK)));
		}

		/**
		 * There is nothing to release, since no connection is ever opened.
		 */
		@Implementation
		protected void endConnection() {
		}
	}
}
