package com.dorvemex.pbscard.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.dorvemex.pbscard.model.LoginRequest;
import com.dorvemex.pbscard.model.LoginResponse;
import com.dorvemex.pbscard.rest.Api;
import com.dorvemex.pbscard.stub.device.Host;
import com.dorvemex.pbscard.stub.server.PbsServer;
import com.dorvemex.pbscard.utils.SharedPreferencesUtil;
import com.stripe.stripeterminal.Terminal;
import com.stripe.stripeterminal.external.models.ConnectionStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;

/**
 * Starts the PBS server stand-in and a fresh reader terminal for each test, as a device with the app
 * installed would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected PbsServer server;
    protected Application app;

    @Before
    public void startDevice() throws Exception {
        // androidx keeps its first AndroidViewModelFactory, which holds the first test's Application
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        Terminal.resetForTests();
        MainActivity.chargeStatus = "NOT_STARTED";
        app = RuntimeEnvironment.getApplication();
        server = PbsServer.start();
        Host.boot();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signs the vehicle CAB-1 in, as the sign-in screen does, and keeps the login. */
    protected LoginResponse signIn() throws Exception {
        LoginResponse login = Api.getPbsApi().login(new LoginRequest("demo", "CAB-1", "demo1", 6, "test")).execute().body();
        SharedPreferencesUtil.saveLoginResponse(login, app);
        return login;
    }

    /** Location and overlay permissions granted and Bluetooth on. */
    protected void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    protected MainActivity launchMain(String tripId) {
        Intent intent = new Intent(app, MainActivity.class);
        if (tripId != null) intent.putExtra("tripId", tripId);
        return Host.launch(MainActivity.class, intent);
    }

    /** Signed in and permissions granted, MainActivity started and its start-up work done. */
    protected MainActivity launchSignedIn() throws Exception {
        signIn();
        grantPermissions();
        MainActivity main = launchMain(null);
        Host.settle();
        return main;
    }

    /** Waits for a dialog to show and gives it. */
    protected static AlertDialog shownDialog() {
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Signed in, permissions granted, and the saved reader connected at start. */
    protected MainActivity launchConnected(String readerSerial, String tripId) throws Exception {
        signIn();
        grantPermissions();
        SharedPreferencesUtil.saveString("READER_SERIAL_NUMBER", readerSerial, app);
        MainActivity main = launchMain(tripId);
        Host.waitFor(() -> Terminal.isInitialized() && Terminal.getInstance().getConnectionStatus() == ConnectionStatus.CONNECTED);
        Host.settle();
        return main;
    }
}
