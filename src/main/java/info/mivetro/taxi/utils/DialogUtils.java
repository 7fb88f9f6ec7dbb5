/*
 * Shows alerts, progress dialogs and toasts for one activity. The activity's context builds every
 * dialog, and toasts use the application context.
 */
package info.mivetro.taxi.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import info.mivetro.taxi.R;

/**
 * The dialogs and toasts that the screens show.
 */
public class DialogUtils {
    private final Activity activity;

    public DialogUtils(Activity activity) {
        this.activity = activity;
    }

    public void showInfoDialog(String title, String message) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public void showErrorDialog(String message) {
        // The same alert as showInfoDialog, titled with the app's error string.
        showInfoDialog(activity.getString(R.string.error), message);
    }

    /**
     * A dialog that only its button closes, and that button runs the listener.
     */
    public void showAttentionDialog(String title, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, listener).show();
    }

    public void showToast(int messageId) {
        Toast.makeText(activity.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
    }

    public void showToast(String message) {
        Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the dialog already shown and not cancellable, so back and outside taps leave it
     * open; the caller must dismiss it.
     */
    public ProgressDialog showProgressDialog(String message) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        // Indeterminate: a spinner with no progress value.
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
