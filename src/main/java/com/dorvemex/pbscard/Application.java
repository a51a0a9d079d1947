package com.dorvemex.pbscard;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * The app's Application class.
 */
public class Application extends android.app.Application {

    /**
     * Opens the update's download URL for viewing.
     */
    public static void launchUpdateDownload(String downloadUrl, Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
    }
}
