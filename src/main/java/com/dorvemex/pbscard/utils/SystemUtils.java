package com.dorvemex.pbscard.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;

public class SystemUtils {

    /**
     * Locks the screen in its current orientation, or releases the lock.
     */
    public static void lockOrientation(boolean lock, Activity activity) {
        activity.setRequestedOrientation(lock ? ActivityInfo.SCREEN_ORIENTATION_LOCKED : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
