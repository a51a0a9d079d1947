/*
 * Wraps one progress bar in an activity's layout, identified by its id.
 */
package com.dorvemex.pbscard.utils;

import android.app.Activity;
import android.view.View;

/**
 * Shows and hides the progress bar with the given id in the activity's views.
 */
public class ProgressSpinner {

    private final int progressBarId;
    private final Activity activity;

    public ProgressSpinner(int progressBarId, Activity activity) {
        this.progressBarId = progressBarId;
        this.activity = activity;
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    /**
     * Runs on the UI thread, so callers on any thread may use it. The bar is looked up on every
     * call, and a layout without it is ignored rather than causing a failure.
     */
    private void setVisibility(int visibility) {
        activity.runOnUiThread(() -> {
            View progressBar = activity.findViewById(progressBarId);
            if (progressBar != null) {
                progressBar.setVisibility(visibility);
            }
        });
    }
}
