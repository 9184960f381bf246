/*
 * Handles each intent by checking with PromotionManager whether a promotion is due. If it is, the
 * promotion is marked active and recorded as shown. When it should be shown, picture categories
 * are refreshed and a notification is posted, unless the manager, the settings or the intent extra
 * disable it.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public class PromotionService extends IntentService {
    /**
     * Boolean extra key. PromotionWorker reads it from its input data under the same name.
     */
    public static final String KEY_DISABLE_NOTIFICATION = "disableNotification";

    public PromotionService() {
        super("PromotionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();

        // The promotion is activated and recorded even when no notification follows.
        if(PromotionManager.isPromotionDue(context)) {
            UsageManager.setPromotionActive(context, true);
            PromotionManager.recordPromotionShown(context);

            if(PromotionManager.shouldShowPromotion(context)) {
                TattooLibraryApp tla = (TattooLibraryApp)getApplication();
                tla.getPicturesManager().refreshCategories();
                // The extra defaults to false, so without it the notification is allowed.
                boolean disableNotification = intent.getBooleanExtra(KEY_DISABLE_NOTIFICATION, false);
                boolean promotionEnabled = SettingsFragment.isPromotionEnabled(context);

                if (PromotionManager.isEnabled(context)
                        && !disableNotification
                        && promotionEnabled) {
                    PromotionManager.showNotification(context);
                }
            }
        }
    }
}
