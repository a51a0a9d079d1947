/*
 * Drives the app's start-up under Robolectric against PbsServer: first sign-in, rejected sign-ins,
 * forced and optional update offers, a stored login lacking a location id, and logging out or
 * closing the app. Activities are not chained on their own, so each test creates the next one with
 * Host.startNext and hands results back with Host.returnResult. Host.waitFor or Host.settle then
 * runs the main looper until server replies land. State is shared through SharedPreferences and
 * the inherited server.
 */
package com.dorvemex.pbscard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.dorvemex.pbscard.R;
import com.dorvemex.pbscard.model.LoginResponse;
import com.dorvemex.pbscard.rest.Api;
import com.dorvemex.pbscard.stub.device.Host;
import com.dorvemex.pbscard.utils.SharedPreferencesUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartupTest extends AppTestBase {

    /**
     * Types into the three sign-in fields and taps login; it is also used on
     * CompatibilityActivity, so that screen is expected to carry the same view ids.
     */
    private static void fill(Activity login, String siteId, String vehicleRef, String password) {
        ((EditText) login.findViewById(R.id.siteIdEditText)).setText(siteId);
        ((EditText) login.findViewById(R.id.vehicleRefEditText)).setText(vehicleRef);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }

    private static String text(AlertDialog dialog, int viewId) {
        return ((android.widget.TextView) dialog.findViewById(viewId)).getText().toString();
    }

    @Test
    public void freshInstallSignsInThenAsksForLocation() {
        MainActivity main = launchMain(null);
        LoginActivity login = (LoginActivity) Host.startNext(main);
        fill(login, "demo", "CAB-1", "demo1");
        // Login finishes only after the server replies, so the looper runs until it does, for at
        // most 10 seconds.
        assertTrue(Host.waitFor(login::isFinishing));
        // Robolectric does not deliver activity results by itself; this passes LoginActivity's
        // result to MainActivity's pending request.
        Host.returnResult(login, main);

        assertEquals("CAB-1", SharedPreferencesUtil.loadLoginResponse(main).getVehicleRef());
        // The server's version is left as it is, so no update dialog is expected before the
        // permission request.
        assertNull("no update offered for the current version", ShadowDialog.getLatestDialog());
        assertEquals(11, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    @Test
    public void signInTellsEmptyFieldsAndRefusalAndBackingOutClosesTheApp() {
        MainActivity main = launchMain(null);
        LoginActivity login = (LoginActivity) Host.startNext(main);

        fill(login, "demo", "", "demo1");
        // An empty vehicle reference is flagged on its field at once; settle allows 1.5 seconds
        // for any reply, and no dialog shows that none came.
        assertNotNull(((EditText) login.findViewById(R.id.vehicleRefEditText)).getError());
        Host.settle();
        assertNull("nothing is sent", ShadowDialog.getLatestDialog());

        // PbsServer answers 401 when the password does not match the vehicle's, and the app must
        // show the refusal, stay open and save no login.
        fill(login, "demo", "CAB-1", "wrong");
        assertEquals(login.getString(R.string.login_refused_message), text(shownDialog(), android.R.id.message));
        assertFalse(login.isFinishing());
        assertNull(SharedPreferencesUtil.loadLoginResponse(login));

        // Backing out of sign-in hands its result to MainActivity, which then closes.
        login.onBackPressed();
        Host.returnResult(login, main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void forcedUpdateCannotBeBypassed() throws Exception {
        // setVersion writes the version and forceUpdate flag that GET version returns; the test
        // relies on 7 being above the installed version.
        server.setVersion(7, true);
        signIn();
        grantPermissions();
        MainActivity main = launchMain(null);
        AlertDialog dialog = shownDialog();
        assertEquals(main.getString(R.string.update_available_message_forced), text(dialog, android.R.id.message));
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(main::isFinishing));
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertTrue(download.getDataString().endsWith("/download/app.apk"));
    }

    @Test
    public void optionalUpdateCanBeCancelledAndAFailedCheckIsTold() throws Exception {
        server.setVersion(7, false);
        signIn();
        MainActivity main = launchMain(null);
        AlertDialog dialog = shownDialog();
        assertEquals(main.getString(R.string.update_available_message), text(dialog, android.R.id.message));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertFalse(dialog.isShowing());
        main.onPause();
        assertFalse("leaving is allowed", main.isFinishing());

        // With the server stopped, a newly launched MainActivity's version check fails and its
        // failure message is shown.
        server.stop();
        MainActivity offline = launchMain(null);
        assertEquals(offline.getString(R.string.check_update_fail_message), text(shownDialog(), android.R.id.message));
    }

    @Test
    public void storedLoginWithoutLocationIsRefreshed() throws Exception {
        LoginResponse old = signIn();
        // A login saved without a location id makes MainActivity start CompatibilityActivity,
        // which signs in again and stores a fresh response.
        old.setLocationId(null);
        SharedPreferencesUtil.saveLoginResponse(old, app);
        grantPermissions();
        MainActivity main = launchMain(null);

        CompatibilityActivity compatibility = (CompatibilityActivity) Host.startNext(main);
        fill(compatibility, "demo", "CAB-1", "demo1");
        assertTrue(Host.waitFor(compatibility::isFinishing));
        Host.returnResult(compatibility, main);

        assertEquals("tml_demo", SharedPreferencesUtil.loadLoginResponse(main).getLocationId());
        assertFalse(main.isFinishing());
    }

    @Test
    public void logOutRevokesTheTokenAndCloseAppLogsOut() throws Exception {
        String token = "Bearer " + signIn().getToken();
        grantPermissions();
        SharedPreferencesUtil.saveString("READER_SERIAL_NUMBER", "STRM2SIM0001", app);
        MainActivity main = launchMain(null);
        shadowOf(main).clickMenuItem(R.id.logout);
        assertTrue(main.isFinishing());
        assertNull(SharedPreferencesUtil.loadLoginResponse(main));
        assertNull(SharedPreferencesUtil.loadString("READER_SERIAL_NUMBER", main));
        // Logout reaches the server asynchronously; once PbsServer drops the token, calls with it
        // get 401, and errors while waiting count as not yet.
        assertTrue(Host.waitFor(() -> {
            try {
                return Api.getPbsApi().getTrips(token).execute().code() == 401;
            } catch (Exception e) {
                return false;
            }
        }));

        signIn();
        server.setVersion(7, false);
        // CLOSE_APP makes MainActivity log out and finish on creation without offering sign-in,
        // even with an optional update pending.
        Intent closeApp = new Intent(app, MainActivity.class).putExtra(MainActivity.CLOSE_APP, true);
        MainActivity closing = Host.launch(MainActivity.class, closeApp);
        assertTrue(closing.isFinishing());
        assertNull(SharedPreferencesUtil.loadLoginResponse(closing));
        assertNull("no sign-in screen", shadowOf(closing).getNextStartedActivity());
        // The update check's reply finds the activity finished and shows nothing
        Host.settle();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
