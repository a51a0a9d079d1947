/*
 * Feeds Firebase push messages and token callbacks straight into FirebaseInstanceService and
 * checks where each one leads. With overlay permission, a trip message starts
 * ChooseActionActivity, and its charge button passes the trip id on to MainActivity. Without
 * overlay permission, a system notification opens MainActivity instead. The "notifications"
 * preference silences both paths. A new token reaches the stub server only while a login response
 * is stored, with the app, server and signIn helpers coming from AppTestBase.
 */
package com.dorvemex.pbscard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.dorvemex.pbscard.R;
import com.dorvemex.pbscard.ext.firebase.FirebaseInstanceService;
import com.dorvemex.pbscard.ext.stripe.ReaderMonitorService;
import com.dorvemex.pbscard.model.LoginResponse;
import com.dorvemex.pbscard.stub.device.Host;
import com.dorvemex.pbscard.utils.SharedPreferencesUtil;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;

import java.util.Map;

public class NotificationsTest extends AppTestBase {

    /**
     * JUnit builds a new test object for each test method, so every test gets its own created
     * service, and the service's onCreate has already run before the first push.
     */
    private final FirebaseInstanceService service = Robolectric.buildService(FirebaseInstanceService.class).create().get();

    /**
     * Sends a data message that holds only a "tripId" entry, then idles the main looper so any
     * activity start, notification or broadcast the handler posts is recorded before the test
     * asserts.
     */
    private void push(String tripId) {
        service.onMessageReceived(new RemoteMessage(Map.of("tripId", tripId)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newTripWithOverlayPermissionOffersToChargeIt() {
        // Overlay permission is set first, so this push takes the chooser path rather than the
        // notification path.
        ShadowSettings.setCanDrawOverlays(true);
        push("101");

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(ChooseActionActivity.class.getName(), chooser.getComponent().getClassName());
        ChooseActionActivity action = Host.launch(ChooseActionActivity.class, chooser);
        action.findViewById(R.id.chargeButton).performClick();
        Intent charge = shadowOf(action).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), charge.getComponent().getClassName());
        assertEquals("101", charge.getStringExtra("tripId"));
        assertTrue(action.isFinishing());
    }

    @Test
    public void withoutOverlayANotificationOpensTheTripUnlessSwitchedOff() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // commit writes the preference synchronously, so the push right after already reads it as
        // off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notifications", false).commit();
        push("101");
        ShadowSettings.setCanDrawOverlays(true);
        push("101");
        // With notifications off, neither the overlay-less push nor the overlay push may leave a
        // notification, a broadcast or a started activity.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notifications", true).commit();
        // Notifications are back on and overlays are off, so the next push must take the
        // notification path.
        ShadowSettings.setCanDrawOverlays(false);
        // With reader monitoring running, its notification and the trip's open MainActivity apart
        ReaderMonitorService monitor = Robolectric.buildService(ReaderMonitorService.class).create().startCommand(0, 1).get();
        push("102");
        // The trip notification is looked up under id 123, and the shadow of its content
        // PendingIntent exposes the intent that a tap would send.
        Intent open = shadowOf(shadowOf(nm).getNotification(123).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("102", open.getStringExtra("tripId"));
        // NEW_TASK together with CLEAR_TASK makes a tap replace any existing task with a fresh
        // MainActivity for trip 102.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, open.getFlags());
        // The monitor's foreground notification must still carry no tripId, so the trip push has
        // not changed its content intent.
        assertNull(shadowOf(shadowOf(monitor).getLastForegroundNotification().contentIntent).getSavedIntent().getStringExtra("tripId"));
    }

    @Test
    public void newTokenIsRegisteredOnlyWhenSignedIn() throws Exception {
        LoginResponse login = signIn();
        // Deleting the stored login leaves the server's account intact but the app signed out, so
        // tok-1 must not be sent; settle lets any pending work finish before the null check.
        SharedPreferencesUtil.deleteLoginResponse(app);
        service.onNewToken("tok-1");
        Host.settle();
        assertNull(server.getNotificationToken("CAB-1"));

        // Restoring the same login response lets tok-2 through, and waitFor polls until the server
        // holds it rather than asserting at once.
        SharedPreferencesUtil.saveLoginResponse(login, app);
        service.onNewToken("tok-2");
        assertTrue(Host.waitFor(() -> "tok-2".equals(server.getNotificationToken("CAB-1"))));
    }
}
