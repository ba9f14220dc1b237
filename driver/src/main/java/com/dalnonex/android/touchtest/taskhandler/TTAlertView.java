package com.dalnonex.android.touchtest.taskhandler;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Tells the device's user about a failure of the connection to the service: a plain alert with a
 * title, a message and one button that closes it. One instance is shared.
 */
public class TTAlertView {
    private static final TTAlertView sharedAlertView = new TTAlertView();

    private TTAlertView() {
    }

    public static TTAlertView getSharedAlertView() {
        return sharedAlertView;
    }

    /**
     * Shows the alert over the activity. Must be called on the UI thread.
     */
    public void alert(Activity activity, String title, String message, String buttonTitle) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonTitle, null)
                .show();
    }
}
