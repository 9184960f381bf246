/*
 * Click listener that dismisses the dialog stored in a shared DialogHolder and then, if one was
 * supplied, invokes a DialogCallback, in that fixed order.
 */
package app.config;

import android.app.AlertDialog;
import android.view.View;

import dialogs.DialogCallback;

public final class DialogDismissOnClickListener implements View.OnClickListener {

    public final DialogHolder dialogHolder;

    public final DialogCallback callback;

    public DialogDismissOnClickListener(DialogHolder dialogHolder, DialogCallback callback) {
        this.dialogHolder = dialogHolder;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        DialogHolder holder = dialogHolder;
        DialogCallback action = callback;
        // holder.dialog has to be set before the view can be clicked; a null dialog makes
        // dismiss() throw NullPointerException.
        AlertDialog dialog = holder.dialog;
        dialog.dismiss();
        if (action != null) {
            action.invoke();
        }
    }
}
