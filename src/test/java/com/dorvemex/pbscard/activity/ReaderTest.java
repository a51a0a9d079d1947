/*
 * Runs MainActivity against the Stripe Terminal SDK's simulated readers and a stub server. Startup
 * runs in a fixed order: location permission, overlay permission, then terminal initialisation,
 * token registration, reconnection to the saved reader and the current ride screen. The tests also
 * cover the STATUS panel, the READER_CONNECT list, the READER_UPDATE progress screen and the
 * foreground ReaderMonitorService. Three serials recur: STRM2SIM0001 shows 87% battery,
 * CHB2XSIM0002 shows 5% with a low-battery message, and WPC3SIM0003 offers an update. Terminal is
 * a process-wide singleton, so a second connect in one test first calls Terminal.resetForTests.
 */
package com.dorvemex.pbscard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dorvemex.pbscard.R;
import com.dorvemex.pbscard.ext.stripe.ReaderMonitorService;
import com.dorvemex.pbscard.stub.device.Host;
import com.dorvemex.pbscard.utils.SharedPreferencesUtil;
import com.google.firebase.messaging.FirebaseMessaging;
import com.stripe.stripeterminal.Terminal;
import com.stripe.stripeterminal.external.models.ConnectionStatus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Startup check, status panel, reader connect, reader update and reader monitoring. */
public class ReaderTest extends AppTestBase {

    @Test
    public void startupWithTripRegistersReconnectsOpensRideAndMonitorsReader() throws Exception {
        // The second argument is the trip id that the CURRENT_RIDE fragment must receive in its
        // arguments below.
        MainActivity main = launchConnected("STRM2SIM0001", "101");

        // Startup creates channel "1234", and the monitor's foreground notification is checked
        // further down to post on that same channel.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("1234"));
        assertTrue(Terminal.isInitialized());
        assertEquals(ConnectionStatus.CONNECTED, Terminal.getInstance().getConnectionStatus());
        assertEquals("STRM2SIM0001", Terminal.getInstance().getConnectedReader().getSerialNumber());
        // The token handed out by FirebaseMessaging must end up stored on the server under CAB-1;
        // waitFor polls because it need not be there when launch returns.
        String fcmToken = FirebaseMessaging.getInstance().getToken().getResult();
        assertTrue(Host.waitFor(() -> fcmToken.equals(server.getNotificationToken("CAB-1"))));
        Fragment ride = main.getSupportFragmentManager().findFragmentByTag("CURRENT_RIDE");
        assertTrue(ride.isVisible());
        assertEquals("101", ride.getArguments().getString("tripId"));

        // Reader monitoring (job 16): started at startup, runs in the foreground
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ReaderMonitorService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records started services, so the recorded intent is replayed by
        // building the service and calling startCommand; the foreground notification exists only
        // after that.
        ReaderMonitorService service = Robolectric.buildService(ReaderMonitorService.class, started)
                .create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("PBS Card running", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("1234", notification.getChannelId());
    }

    @Test
    public void startupAsksLocationThenOverlayBeforeTheTerminal() throws Exception {
        signIn();
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity main = launchMain(null);
        // Request code 11 is the location request, and the terminal stays uninitialised until its
        // result is handled.
        assertEquals(11, shadowOf(main).getLastRequestedPermission().requestCode);
        assertFalse(Terminal.isInitialized());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric delivers no permission result by itself, so the test grants the permission
        // and calls the callback by hand with the same code 11.
        main.onRequestPermissionsResult(11, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The overlay question comes only after location is granted, and still before the terminal
        // starts.
        assertTrue(Host.screen(main).contains(main.getString(R.string.overlay_access_permission_title)));
        assertFalse(Terminal.isInitialized());
        clickPositive();
        Intent overlaySettings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlaySettings.getAction());

        // Back from the settings with overlays allowed, the startup check goes on to the terminal
        ShadowSettings.setCanDrawOverlays(true);
        // The startup check resumes on this activity result and only then initialises the
        // terminal, because canDrawOverlays now reports true.
        shadowOf(main).receiveResult(overlaySettings, Activity.RESULT_OK, null);
        assertTrue(Terminal.isInitialized());
    }

    @Test
    public void savedSerialThatNoReaderHasStaysNotConnected() throws Exception {
        signIn();
        grantPermissions();
        // No simulated reader has this serial, so the reconnect finds nothing; the panel must
        // still show the saved serial next to "not connected".
        SharedPreferencesUtil.saveString("READER_SERIAL_NUMBER", "GONE0000", app);
        MainActivity main = launchMain(null);
        // settle lets the reconnect attempt run out, so the status read below is the final one and
        // not just the initial one.
        Host.settle();

        assertEquals(ConnectionStatus.NOT_CONNECTED, Terminal.getInstance().getConnectionStatus());
        Fragment status = main.getSupportFragmentManager().findFragmentByTag("STATUS");
        assertEquals(main.getString(R.string.status_not_connected), text(status, R.id.reader_connection_status));
        assertEquals("GONE0000", text(status, R.id.reader_serial));
    }

    @Test
    public void statusPanelShowsConnectionBatterySerialAndLowBattery() throws Exception {
        MainActivity main = launchConnected("STRM2SIM0001", null);
        Fragment status = main.getSupportFragmentManager().findFragmentByTag("STATUS");
        assertEquals(main.getString(R.string.status_connected), text(status, R.id.reader_connection_status));
        assertEquals("87%", text(status, R.id.reader_battery));
        assertEquals("STRM2SIM0001", text(status, R.id.reader_serial));
        // At full battery and with no update, the message row stays hidden.
        assertEquals(View.GONE, status.requireView().findViewById(R.id.reader_message_container).getVisibility());

        // Terminal keeps its connection across activity launches, so it is reset before a second
        // launch connects another reader.
        Terminal.resetForTests();
        status = launchConnected("CHB2XSIM0002", null).getSupportFragmentManager().findFragmentByTag("STATUS");
        assertEquals("5%", text(status, R.id.reader_battery));
        // At 5% the same message row shows the low-battery text and becomes visible.
        assertEquals(main.getString(R.string.battery_low), text(status, R.id.reader_message));
        assertEquals(View.VISIBLE, status.requireView().findViewById(R.id.reader_message_container).getVisibility());
    }

    @Test
    public void readerConnectChecksBluetoothListsConnectsAndDisconnects() throws Exception {
        MainActivity main = launchSignedIn();

        // Three Bluetooth states are tried in turn: unsupported shows an information dialog,
        // disabled shows a dialog whose OK opens settings, and enabled leads on to the reader
        // list.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        shadowOf(main).clickMenuItem(R.id.reader_connections);
        assertTrue(Host.screen(main).contains(main.getString(R.string.bluetooth_not_supported_title)));
        clickPositive();
        main.onBackPressed();

        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(main).clickMenuItem(R.id.reader_connections);
        assertTrue(Host.screen(main).contains(main.getString(R.string.bluetooth_enable_title)));
        clickPositive();
        // By default, OK starts the explicit BluetoothSettings component.
        assertEquals("com.android.settings.bluetooth.BluetoothSettings",
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onBackPressed();
        // Where that class is no activity, Bluetooth settings open through their public action
        shadowOf(app).checkActivities(true);
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "com.android.settings.Settings$BluetoothSettingsActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), settings);
        shadowOf(main).clickMenuItem(R.id.reader_connections);
        clickPositive();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        // Checking is turned off again so that later starts in this test are not held to
        // resolvable intents.
        shadowOf(app).checkActivities(false);
        main.onBackPressed();

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ListView list = openReaderList(main);
        Fragment connect = main.getSupportFragmentManager().findFragmentByTag("READER_CONNECT");
        String screen = Host.screen(main);
        // Every one of the three serials must appear in the screen text; the message argument
        // dumps the screen if one is missing.
        for (String serial : new String[] {"STRM2SIM0001", "CHB2XSIM0002", "WPC3SIM0003"}) {
            assertTrue(screen, screen.contains(serial));
        }

        // Position 1 is CHB2XSIM0002, as the connect message and the saved serial below confirm.
        shadowOf(list).performItemClick(1);
        // waitFor polls until the connect result dialog is showing with the connected message
        // followed by the serial.
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && Host.screen(main).contains(main.getString(R.string.reader_connected_message) + " CHB2XSIM0002")));
        // A successful connect stores the serial under READER_SERIAL_NUMBER, the key that the
        // saved-serial test shows startup reading for its reconnect.
        assertEquals("CHB2XSIM0002", SharedPreferencesUtil.loadString("READER_SERIAL_NUMBER", main));
        assertEquals(ConnectionStatus.CONNECTED, Terminal.getInstance().getConnectionStatus());
        clickPositive();
        // After OK, the connect screen shows the connected-reader row in place of the search.
        assertEquals(main.getString(R.string.reader_already_connected) + ": CHB2XSIM0002",
                text(connect, R.id.connected_reader_text_view));
        assertEquals(View.VISIBLE, connect.requireView().findViewById(R.id.connected_reader).getVisibility());

        // Disconnect must clear the saved serial, fill the list with all three readers again and
        // swap the connected row back for the search view.
        connect.requireView().findViewById(R.id.disconnect_button).performClick();
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 3));
        assertNull(SharedPreferencesUtil.loadString("READER_SERIAL_NUMBER", main));
        assertEquals(ConnectionStatus.NOT_CONNECTED, Terminal.getInstance().getConnectionStatus());
        assertEquals(View.VISIBLE, connect.requireView().findViewById(R.id.reader_search).getVisibility());
        assertEquals(View.GONE, connect.requireView().findViewById(R.id.connected_reader).getVisibility());
    }

    @Test
    public void readerConnectedAfterItsScreenWasLeftIsStillRemembered() throws Exception {
        MainActivity main = launchSignedIn();
        // The screen is left right after tapping item 0, so the serial must be saved even though
        // READER_CONNECT no longer exists when the connection completes.
        shadowOf(openReaderList(main)).performItemClick(0);
        main.onBackPressed();

        assertTrue(Host.waitFor(() -> "STRM2SIM0001".equals(SharedPreferencesUtil.loadString("READER_SERIAL_NUMBER", main))));
        assertEquals(ConnectionStatus.CONNECTED, Terminal.getInstance().getConnectionStatus());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("READER_CONNECT"));
    }

    @Test
    public void afterRotationTheStatusShowsAReaderConnectedMeanwhile() throws Exception {
        signIn();
        grantPermissions();
        // setup runs the activity through create, start and resume, and recreate then mimics a
        // rotation, so the connection made afterwards must reach the STATUS fragment of the new
        // activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class)).setup();
        Host.settle();
        MainActivity main = controller.recreate().get();
        Host.settle();
        shadowOf(openReaderList(main)).performItemClick(0);
        shownDialog();
        clickPositive();
        main.onBackPressed();
        Host.settle();

        Fragment status = main.getSupportFragmentManager().findFragmentByTag("STATUS");
        assertEquals(main.getString(R.string.status_connected), text(status, R.id.reader_connection_status));
    }

    @Test
    public void statusPanelOkInstallsReaderUpdateWithProgressThenFinish() throws Exception {
        // WPC3SIM0003 has an update available, shown in the status panel as update message 1.
        MainActivity main = launchConnected("WPC3SIM0003", null);
        FragmentManager fragments = main.getSupportFragmentManager();
        Fragment status = fragments.findFragmentByTag("STATUS");
        assertEquals(main.getString(R.string.reader_update_available_message_1), text(status, R.id.reader_message));

        // The message button starts the install, which opens READER_UPDATE.
        status.requireView().findViewById(R.id.reader_message_button).performClick();
        List<Integer> progress = new ArrayList<>();
        // The main looper is stepped one task at a time, at most 50 steps or until 100 is seen, so
        // that intermediate progress values idle() would run past get recorded. A value is added
        // only when it differs from the last one, so a run of 0, 0, 25, 25, 50 records [0, 25,
        // 50].
        for (int i = 0; i < 50 && !progress.contains(100); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Fragment update = fragments.findFragmentByTag("READER_UPDATE");
            if (update != null) {
                int shown = ((ProgressBar) update.requireView().findViewById(R.id.update_progress_bar)).getProgress();
                if (progress.isEmpty() || progress.get(progress.size() - 1) != shown) progress.add(shown);
            }
        }
        // Progress must rise in quarter steps, from 0 to 100.
        assertEquals(Arrays.asList(0, 25, 50, 75, 100), progress);
        View finish = fragments.findFragmentByTag("READER_UPDATE").requireView().findViewById(R.id.finishButton);
        assertEquals(View.VISIBLE, finish.getVisibility());

        finish.performClick();
        Host.settle();
        assertNull(fragments.findFragmentByTag("READER_UPDATE"));
        // Finish must return to the STATUS back-stack entry, show the bottom navigation again and
        // leave MainActivity.chargeStatus at "NOT_STARTED".
        assertEquals("STATUS", fragments.getBackStackEntryAt(fragments.getBackStackEntryCount() - 1).getName());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_navigation).getVisibility());
        assertEquals("NOT_STARTED", MainActivity.chargeStatus);
    }

    /** Opens the reader connect screen and waits for the three simulated readers to be listed. */
    private static ListView openReaderList(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.reader_connections);
        // The list view exists as soon as the menu click has shown READER_CONNECT, but its adapter
        // fills only after discovery, hence the wait for three entries.
        ListView list = main.findViewById(R.id.reader_list_view);
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 3));
        // populateItems has the ListView build its item views, so that performItemClick and the
        // screen text can see the rows.
        shadowOf(list).populateItems();
        return list;
    }

    private static String text(Fragment fragment, int id) {
        // The view with this id must be a TextView inside an already created fragment view, or the
        // cast or requireView throws.
        return ((TextView) fragment.requireView().findViewById(id)).getText().toString();
    }

    private static void clickPositive() {
        // The latest dialog must be an appcompat AlertDialog for the cast to hold; the idle
        // afterwards runs whatever the click posted to the main looper.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
