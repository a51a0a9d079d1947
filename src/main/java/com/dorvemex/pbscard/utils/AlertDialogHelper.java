package com.dorvemex.pbscard.utils;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/**
 * Shows a simple alert with an OK button. Type "ALERT" shows the alert icon, any other the info icon.
 */
public class AlertDialogHelper {

    public static void showSimpleAlert(int title, int message, String type, Activity activity) {
        showSimpleAlert(activity.getString(title), activity.getString(message), type, activity);
    }

    public static void showSimpleAlert(String title, String message, String type, Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .setIcon("ALERT".equals(type) ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info)
                .show();
    }
}
