package com.dorvemex.pbscard.utils;

import android.content.Context;
import android.provider.Settings;

public class SystemAlertWindowUtils {

    /**
     * Whether the app may draw over other apps. The package name is the app's own.
     */
    public static boolean canDrawOverlays(String packageName, Context context) {
        return Settings.canDrawOverlays(context);
    }
}
