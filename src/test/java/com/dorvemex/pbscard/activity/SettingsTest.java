/*
 * Opens SettingsActivity and clicks its preferences by key through the SettingsFragment in
 * settings_container, then checks the dialog or screen each click produces. The test-notification
 * preference registers the device's current Firebase token on the server and reports success. On
 * failure it reports the reason: no stored login, a token the server rejects, or a server that
 * cannot be reached. The about entries show the fleet details in a new activity and the app
 * version in an alert.
 */
package com.dorvemex.pbscard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.dorvemex.pbscard.R;
import com.dorvemex.pbscard.activity.settings.SettingsActivity;
import com.dorvemex.pbscard.activity.settings.SettingsFragment;
import com.dorvemex.pbscard.ext.firebase.FirebaseInstanceService;
import com.dorvemex.pbscard.model.LoginResponse;
import com.dorvemex.pbscard.stub.device.Host;
import com.dorvemex.pbscard.utils.SharedPreferencesUtil;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTestBase {

    private static void click(SettingsActivity settings, String key) {
        ((SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container)).findPreference(key).performClick();
    }

    /** Waits for the alert with this text and closes it with OK. */
    private static void alert(Activity activity, String text) {
        AlertDialog dialog = shownDialog();
        // The text is matched against the whole screen, and the screen text is also the failure
        // message so a mismatch shows what was visible.
        assertTrue(Host.screen(activity), Host.screen(activity).contains(text));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting until the dialog is closed keeps the next alert call from finding this same
        // dialog still on top.
        assertTrue(Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
    }

    @Test
    public void settingsTestNotificationsAndShowAboutFleetAndApp() throws Exception {
        MainActivity main = launchSignedIn();
        shadowOf(main).clickMenuItem(R.id.settings);
        SettingsActivity settings = (SettingsActivity) Host.startNext(main);
        // Overwriting the server's token with "old" makes the check below meaningful, since only
        // the test preference can put the real token back.
        FirebaseInstanceService.updateTokenOnServer("old", app); // the start-up check registered it already
        assertTrue(Host.waitFor(() -> "old".equals(server.getNotificationToken("CAB-1"))));

        click(settings, "notifications_test");
        alert(settings, "Test notification sent");
        // The test-notification click must have sent the device's current Firebase token in place
        // of "old".
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), server.getNotificationToken("CAB-1"));

        click(settings, "about_fleet");
        String about = Host.screen(Host.startNext(settings));
        assertTrue(about, about.contains("Demo Taxi\n1 Station Road, Springfield\nPhone: +1 555 0100\nVehicle: CAB-1"));

        click(settings, "about_app");
        alert(settings, "Version v6");
    }

    @Test
    public void failedTokenRegistrationIsShownWithItsReason() throws Exception {
        LoginResponse login = signIn();
        // The three failures run in this order, with the server stopped last because every step
        // after it would fail to connect: no stored login, then a stale token the server answers
        // with Unauthorized, then an unreachable server.
        SharedPreferencesUtil.deleteLoginResponse(app);
        SettingsActivity settings = Host.launch(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        click(settings, "notifications_test");
        alert(settings, "Could not send a test notification: No app token found!");

        login.setToken("stale");
        SharedPreferencesUtil.saveLoginResponse(login, app);
        click(settings, "notifications_test");
        alert(settings, "Could not send a test notification: Unauthorized");

        server.stop();
        click(settings, "notifications_test");
        alert(settings, "Could not send a test notification: Failed to connect");
    }
}
