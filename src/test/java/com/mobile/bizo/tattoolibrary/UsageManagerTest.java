/*
 * Checks UsageManager's downloaded-dialog flag. Marking the extra tattoos as updated sets the
 * flag, the downloaded count then reads the extra tattoos count stored before, and the flag stays
 * set until setDownloadedDialogPending(false) clears it.
 */
package com.mobile.bizo.tattoolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsageManagerTest {

    @Test
    public void extraTattoosUpdateLeavesDownloadedDialogPendingUntilShown() {
        Context context = RuntimeEnvironment.getApplication();
        // The flag starts false in a fresh app, so the later true can only come from
        // setExtraTattoosUpdated.
        assertFalse(UsageManager.isDownloadedDialogPending(context));
        UsageManager.setExtraTattoosCount(context, 12);
        UsageManager.setExtraTattoosUpdated(context, true);
        assertTrue(UsageManager.isDownloadedDialogPending(context));
        assertEquals(12, UsageManager.getDownloadedTattoosCount(context));
        UsageManager.setDownloadedDialogPending(context, false);
        assertFalse(UsageManager.isDownloadedDialogPending(context));
    }
}
