/*
 * Settings screen with three clickable preferences: a notification test, an about-fleet page and
 * an about-app dialog. onCreatePreferences loads the XML and registers this fragment as the click
 * listener, and onPreferenceClick dispatches on the preference key. The notification test is a
 * chain: fetch the Firebase token, update it on the server, then ask the server to send a test
 * notification. A failure at any step ends in the same alert with the step's message appended. The
 * context saved in onAttach is cast to Activity for every alert, so the host must be an Activity.
 */
package com.dorvemex.pbscard.activity.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.dorvemex.pbscard.R;
import com.dorvemex.pbscard.activity.AboutFleetActivity;
import com.dorvemex.pbscard.config.AppConfig;
import com.dorvemex.pbscard.ext.firebase.FetchTokenListener;
import com.dorvemex.pbscard.ext.firebase.FirebaseInstanceService;
import com.dorvemex.pbscard.ext.firebase.UpdateTokenOnServerListener;
import com.dorvemex.pbscard.rest.Api;
import com.dorvemex.pbscard.utils.AlertDialogHelper;
import com.dorvemex.pbscard.utils.Retrofit2Callback;
import com.dorvemex.pbscard.utils.SharedPreferencesUtil;

import retrofit2.Call;
import retrofit2.Response;

/****
 * FRAGMENT used for app settings
 *
 */

public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {

    /**
     * These keys must match the keys in R.xml.preferences; findPreference returns null for an
     * unknown key, and setUpListeners would then throw.
     */
    public static final String NOTIFICATIONS_TEST_KEY = "notifications_test";
    public static final String ABOUT_FLEET_KEY = "about_fleet";
    public static final String ABOUT_APP_KEY = "about_app";

    /**
     * Set in onAttach and used for API calls, intents and alerts.
     */
    private Context context;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);

        setUpListeners();
    }

    /**
     * A successful token fetch does nothing here. The test proceeds only when the server update
     * reports success through onResponseSuccess, and the other callbacks route to
     * processTokenError.
     */
    private void processNotificationsTest() {
        FirebaseInstanceService.fetchTokenAndUpdateOnServer(new FetchTokenListener() {
                @Override
                public void onSuccess() {

                }
                @Override
                public void onError(String message) {
                    processTokenError(message);
                }
            }, new UpdateTokenOnServerListener() {
                @Override
                public void onResponseSuccess() {
                    processTokenSuccess();
                }
                @Override
                public void onResponseError(String errorMessage) {
                    processTokenError(errorMessage);
                }
                @Override
                public void onFailure(String errorMessage) {
                    processTokenError(errorMessage);
                }
            }, context
        );
    }

    /**
     * Appends the step's message, after a space, to the fixed failure text.
     */
    private void processTokenError(String message) {
        AlertDialogHelper.showSimpleAlert(getString(R.string.notifications_test_failed_title),
                getString(R.string.notifications_test_failed_message) + " " + message,
                "ALERT", (Activity) context);
    }

    /**
     * Final step, run only after the token update succeeded. The server is asked to push a test
     * notification, and an info alert confirms the request was accepted.
     */
    private void processTokenSuccess() {
        // now all is well and good, notify the server to test it
        Api.getPbsApi().testNotifications(SharedPreferencesUtil.getAppBearerToken(context))
                .enqueue(new Retrofit2Callback<Void>(context) {
                    @Override
                    public void handleResponse(Call<Void> call, Response<Void> response) {
                        // A null response or any code other than 200 is reported as a failure.
                        if (null == response || response.code() != 200) {
                            processTokenError("Invalid response received from server when sending notification.");
                        } else {

                            AlertDialogHelper.showSimpleAlert(R.string.notifications_test_send_success_title,
                                    R.string.notifications_test_send_success_message,
                                    "INFO", (Activity) context);
                        }
                    }

                    @Override
                    public void handleFailure(Call<Void> call, Throwable t) {
                        processTokenError("Failed to contact server when sending notification!");
                    }
                });
    }

    private void setUpListeners() {
        findPreference(NOTIFICATIONS_TEST_KEY).setOnPreferenceClickListener(this);
        findPreference(ABOUT_FLEET_KEY).setOnPreferenceClickListener(this);
        findPreference(ABOUT_APP_KEY).setOnPreferenceClickListener(this);
    }

    /**
     * Returns true for every key, marking the click as handled; keys outside the three cases are
     * only logged.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        Log.d(AppConfig.LOG_APP_NAME, "PREF KEY DETECTED: " + preference.getKey());
        switch (preference.getKey()) {
            case NOTIFICATIONS_TEST_KEY:
                processNotificationsTest();
                break;
            case ABOUT_FLEET_KEY:
                Intent aboutIntent = new Intent(context, AboutFleetActivity.class);
                startActivity(aboutIntent);
                break;
            case ABOUT_APP_KEY:
                // With APP_VERSION 6, the format string receives "v6".
                String appAboutMessage = String.format(getString(R.string.about_app_message), "v" + AppConfig.APP_VERSION);
                AlertDialogHelper.showSimpleAlert(getString(R.string.about_app_title), appAboutMessage,
                        "INFO", (Activity) context);
                break;
        }

        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
}
