/*
 * Its single no-argument method lets a Java lambda serve as the callback.
 */
package dialogs;

/**
 * Run after a dialog is dismissed.
 */
public interface DialogCallback {
    void invoke();
}
