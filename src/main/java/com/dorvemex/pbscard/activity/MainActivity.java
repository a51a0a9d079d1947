/*
 * Runs the main screen: fragments are stacked in one container over a STATUS fragment at the
 * bottom, the payment terminal is started, and reader callbacks become ReaderMessage objects for
 * the fragments that listen. Startup follows a fixed order: version check, close-app check,
 * launcher registration, stored-login check, then login, notification channel, location and
 * overlay permissions and finally terminal setup. Each result launcher sends control back into
 * performStartupCheck. The static chargeStatus and listener list are shared with other classes,
 * and both are reset when a flow ends. Public methods such as showFragment, updateChargeStatus,
 * onFinishCharge and processReaderConnected are the entry points for code outside this class.
 */
package com.dorvemex.pbscard.activity;

import static com.dorvemex.pbscard.config.AppConfig.LOG_APP_NAME;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.dorvemex.pbscard.Application;
import com.dorvemex.pbscard.R;
import com.dorvemex.pbscard.activity.settings.SettingsActivity;
import com.dorvemex.pbscard.config.AppConfig;
import com.dorvemex.pbscard.ext.ReaderUpdateMessage;
import com.dorvemex.pbscard.ext.firebase.FirebaseInstanceService;
import com.dorvemex.pbscard.ext.stripe.ReaderConnector;
import com.dorvemex.pbscard.ext.stripe.ReaderMessage;
import com.dorvemex.pbscard.ext.stripe.ReaderMessageListener;
import com.dorvemex.pbscard.ext.stripe.ReaderMessageType;
import com.dorvemex.pbscard.ext.stripe.TokenProvider;
import com.dorvemex.pbscard.fragment.CardChargeFragment;
import com.dorvemex.pbscard.fragment.CurrentRideFragment;
import com.dorvemex.pbscard.fragment.FragmentType;
import com.dorvemex.pbscard.fragment.ReaderConnectFragment;
import com.dorvemex.pbscard.fragment.ReaderUpdateFragment;
import com.dorvemex.pbscard.fragment.StatusFragment;
import com.dorvemex.pbscard.model.CheckVersionResponse;
import com.dorvemex.pbscard.model.LoginResponse;
import com.dorvemex.pbscard.rest.Api;
import com.dorvemex.pbscard.utils.AlertDialogHelper;
import com.dorvemex.pbscard.utils.SharedPreferencesUtil;
import com.dorvemex.pbscard.utils.SystemAlertWindowUtils;
import com.dorvemex.pbscard.utils.SystemUtils;
import com.stripe.stripeterminal.Terminal;
import com.stripe.stripeterminal.external.callable.BluetoothReaderListener;
import com.stripe.stripeterminal.external.callable.Cancelable;
import com.stripe.stripeterminal.external.callable.TerminalListener;
import com.stripe.stripeterminal.external.models.ConnectionStatus;
import com.stripe.stripeterminal.external.models.PaymentStatus;
import com.stripe.stripeterminal.external.models.Reader;
import com.stripe.stripeterminal.external.models.ReaderDisplayMessage;
import com.stripe.stripeterminal.external.models.ReaderEvent;
import com.stripe.stripeterminal.external.models.ReaderInputOptions;
import com.stripe.stripeterminal.external.models.ReaderSoftwareUpdate;
import com.stripe.stripeterminal.external.models.TerminalException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One instance receives bottom bar selections, terminal and Bluetooth reader callbacks, permission
 * results and back stack changes, so all of them meet in this class.
 */
public class MainActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener,
        TerminalListener, BluetoothReaderListener, ActivityCompat.OnRequestPermissionsResultCallback, FragmentManager.OnBackStackChangedListener {

    /**
     * Boolean intent extra; when true, onCreate logs out and finishes before any launcher is
     * registered or any startup check runs.
     */
    public static final String CLOSE_APP = "CLOSE_APP";

    private BottomNavigationView bottomNavigationView;
    /**
     * Built with this activity as both context and listener; the same connector serves reconnects,
     * monitoring, discovery stop and the logout disconnect.
     */
    private final ReaderConnector readerConnector = new ReaderConnector(this, this);
    /**
     * Package-visible flag, true from onStart until onStop or finish.
     */
    static boolean active = false;
    /**
     * Set only by a forced-update response; onPause then finishes the activity, so the app cannot
     * be used behind the update dialog.
     */
    private boolean forceUpdate;
    /**
     * True when onCreate received saved state; checkNotificationStart then skips opening a ride
     * from the intent, so a recreated activity does not open it again.
     */
    private boolean restoredFromBundle;

    /**
     * These launchers stay null until registerActivityLaunchers runs, which onCreate does before
     * any startup step can launch one.
     */
    ActivityResultLauncher<Intent> loginActivityLauncher;
    ActivityResultLauncher<Intent> overlaySettingsActivityLauncher;
    ActivityResultLauncher<Intent> chooseTripActivityLauncher;
    ActivityResultLauncher<Intent> compatibilityActivityLauncher;

    /**
     * Replaced in onCreate by the instance the fragment manager holds, so status updates reach the
     * fragment on screen.
     */
    private StatusFragment statusFragment = new StatusFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoredFromBundle = savedInstanceState != null;
        setContentView(R.layout.activity_main);

        bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(this);
        fixNavbarColors();

        // The listener keeps chargeStatus and bottom bar visibility in step with the stack as
        // entries are pushed and popped.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // After recreation the fragment manager restores the fragments itself, so STATUS is added
        // only on a fresh start. On recreation the restored STATUS is kept and the bottom bar
        // visibility is restored.
        if(restoredFromBundle) {
            statusFragment = (StatusFragment) getSupportFragmentManager().findFragmentByTag(FragmentType.STATUS);
            // The key matches the one written in onSaveInstanceState.
            bottomNavigationView.setVisibility(savedInstanceState.getInt("bottomNavigationViewVisibility"));
        } else {
            // Shown without animation and with bottomNavigationVisible false, so the bar stays
            // visible; this STATUS becomes back stack entry 0, which popBackStackToStatus keeps.
            statusFragment = (StatusFragment) showFragment(FragmentType.STATUS, null, false, false);
        }
        // Runs before the close-app check, so its response can arrive after finish; the callbacks
        // guard against that with isFinishing.
        checkForUpdate();

        // On close the method returns at once; launchers are not registered, so none of the later
        // startup steps may run.
        if(performCloseAppCheck()) return;
        registerActivityLaunchers();

        // Placed after registration because it may launch compatibilityActivityLauncher;
        // performStartupCheck still runs right after, and the compatibility result runs it again.
        fixCompatibility();
        performStartupCheck();
    }

    private boolean performCloseAppCheck() {
        if(getIntent().getBooleanExtra(CLOSE_APP, false)) {
            performLogout();
            return true;
        }
        return false;
    }

    // Stored login responses without locationId or server version have to be refreshed
    private void fixCompatibility() {
        LoginResponse loginResponse = SharedPreferencesUtil.loadLoginResponse(this);

        // Either a missing location id or a server version of 0 marks stored login data as old;
        // with no stored login nothing is launched here.
        if(loginResponse != null && (loginResponse.getLocationId() == null || loginResponse.getServerVersion() == 0)) {
            Log.d(LOG_APP_NAME, "Fixing compatibility, locationId is null in LoginResponse: " + loginResponse);
            compatibilityActivityLauncher.launch(new Intent(this, CompatibilityActivity.class));
        }
    }

    private void checkForUpdate() {
        // Asynchronous request; Retrofit delivers both callbacks on the main thread on Android,
        // where dialogs can be shown.
        Api.getPbsApi().checkVersion().enqueue(new Callback<CheckVersionResponse>() {
            @Override
            public void onResponse(Call<CheckVersionResponse> call, Response<CheckVersionResponse> response) {
                // A finished activity (CLOSE_APP, logout, cancelled login) can show no dialog.
                if(isFinishing()) return;
                if(response.code() == 200) {
                    CheckVersionResponse checkVersionResponse = response.body();

                    // An update is offered only when the server version is greater than this app's.
                    if(AppConfig.APP_VERSION < checkVersionResponse.getVersion()) {
                        if(checkVersionResponse.getForceUpdate()) {
                            // The forced dialog cannot be cancelled and has one button, which
                            // starts the download and finishes; leaving the app instead triggers
                            // the finish in onPause.
                            forceUpdate = true;
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle(R.string.update_available_title)
                                    .setMessage(R.string.update_available_message_forced)
                                    .setPositiveButton(android.R.string.yes, (dialogInterface, which) -> {
                                        Application.launchUpdateDownload(checkVersionResponse.getDownloadUrl(), MainActivity.this);
                                        MainActivity.this.finish();
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info).setCancelable(false)
                                    .show();
                        } else {
                            // The optional dialog can be cancelled or dismissed, and the app goes
                            // on as before.
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle(R.string.update_available_title)
                                    .setMessage(R.string.update_available_message)
                                    .setPositiveButton(android.R.string.yes, (dialogInterface, which) -> {
                                        Application.launchUpdateDownload(checkVersionResponse.getDownloadUrl(), MainActivity.this);
                                        MainActivity.this.finish();
                                    })
                                    .setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss())
                                    .setIcon(android.R.drawable.ic_dialog_info).setCancelable(true)
                                    .show();
                        }

                    }
                } else {
                    // A non-200 status shows the same alert as a network failure.
                    Log.w(LOG_APP_NAME,"Update check failed, response code not 200 OK, for response: " + response);
                    AlertDialogHelper.showSimpleAlert(R.string.check_update_fail_title,
                            R.string.check_update_fail_message, "ALERT", MainActivity.this);
                }
            }

            @Override
            public void onFailure(Call<CheckVersionResponse> call, Throwable t) {
                Log.w(LOG_APP_NAME,"Update check failed!", t);
                if(isFinishing()) return;
                AlertDialogHelper.showSimpleAlert(R.string.check_update_fail_title,
                        R.string.check_update_fail_message, "ALERT", MainActivity.this);
            }
        });
    }

    private void registerActivityLaunchers() {
        // Without RESULT_OK the activity finishes instead of going back to login.
        loginActivityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                performStartupCheck();
            } else {
                finish();
            }
        });

        // The startup check runs whatever the result; if the permission is still missing, the
        // chain reaches requestOverlayPermission again, so the dialog returns until permission is
        // granted.
        overlaySettingsActivityLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    Log.d(LOG_APP_NAME, "Overlay settings activity finished with result: " + result.getResultCode());
                    performStartupCheck();
                });

        // The result is only logged.
        chooseTripActivityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> Log.d(LOG_APP_NAME, "Choose trips activity finished with result: " + result.getResultCode()));

        // Handled like the login result: success restarts the startup check, anything else
        // finishes.
        compatibilityActivityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                performStartupCheck();
            } else {
                finish();
            }
        });
    }

    /**
     * Without a stored login response this only opens LoginActivity, whose result re-enters here.
     * Otherwise all four steps run on each call, so a repeated call also re-creates the channel
     * and re-sends the token.
     */
    private void performStartupCheck() {
        if (SharedPreferencesUtil.loadLoginResponse(this) == null) {
            loginActivityLauncher.launch(new Intent(this, LoginActivity.class));
        } else {
            createNotificationChannel();
            requestPermissionsAndInitializeTerminal();
            FirebaseInstanceService.fetchTokenAndUpdateOnServer(getApplicationContext());
            checkNotificationStart();
        }
    }

    public void checkNotificationStart() {
        // A ride is opened only when the terminal is initialized and connected;
        // processReaderConnected calls this again once a reader connects.
        if (Terminal.isInitialized() && Terminal.getInstance().getConnectionStatus() == ConnectionStatus.CONNECTED) {

            Log.d(LOG_APP_NAME,"Saved state: " + !restoredFromBundle);
            if (!restoredFromBundle) {
                String id = getIntent().getStringExtra("tripId");
                Log.d(LOG_APP_NAME,"MAIN - TRIP ID: " + id);

                // A null or empty tripId opens nothing.
                if (id != null && id.length() > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putString("tripId", id);
                    showFragment(FragmentType.CURRENT_RIDE, bundle, true, true);
                    // Setting the extra to an empty string makes the length check fail next time,
                    // so one trip opens once; processReaderDisconnectedOnCharge writes a number
                    // back for the next connection.
                    getIntent().putExtra("tripId", "");
                }
            } else {
                Log.d(LOG_APP_NAME,"Saved instance state not NULL!");
            }
        }
    }

    /**
     * Order: initialize the terminal with a token provider, start reader monitoring, then
     * reconnect to the saved reader.
     */
    private void initializeTerminal() {
        Log.d(LOG_APP_NAME,"Initializing terminal...");
        ReaderConnector.initializeTerminal(this, new TokenProvider(this), this);
        startReaderMonitoring();
        reconnectToReader();
    }

    /**
     * With no saved serial number, for instance after logout deleted it, nothing happens. Also
     * called on every onResume.
     */
    public void reconnectToReader() {
        String readerSerialNumber = SharedPreferencesUtil.loadString(AppConfig.READER_SERIAL_NUMBER, this);
        if(readerSerialNumber != null) {
            Log.d(LOG_APP_NAME,"Reconnect to reader called...");
            readerConnector.reconnectToReader(readerSerialNumber, this);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // The charge icon opens a ride without a tripId bundle; the history icon opens
            // ChooseTripActivity, whose result is only logged.
            case R.id.bottom_nav_charge_icon:
                showFragment(FragmentType.CURRENT_RIDE);
                break;
            case R.id.bottom_nav_history_icon:
                chooseTripActivityLauncher.launch(new Intent(this, ChooseTripActivity.class));
                break;
        }
        // Every id, handled or not, is marked checked and the selection is accepted.
        item.setCheckable(true);
        item.setChecked(true);
        return true;
    }

    /**
     * Local cleanup does not wait for the two asynchronous calls below; their callbacks only log.
     */
    private void performLogout() {

        // Each try block keeps an exception thrown while a request starts from skipping the local
        // deletion below.
        try {
            readerConnector.disconnectReaders(new com.stripe.stripeterminal.external.callable.Callback() {
                @Override
                public void onSuccess() {
                    Log.d(LOG_APP_NAME,"Reader disconnected on logout!");
                }

                @Override
                public void onFailure(@NonNull TerminalException e) {
                    Log.d(LOG_APP_NAME,"Reader disconnect on logout failed!", e);
                }
            });
        } catch (Exception e) {
            Log.d(LOG_APP_NAME,"Reader disconnect on logout failed!", e);
        }

        try {
            // The token is read before the stored login data is deleted below, so this order must
            // stay.
            String token = SharedPreferencesUtil.getAppBearerToken(this);

            Api.getPbsApi().logout(token)
                    .enqueue(new Callback<Void>() {
                        @Override
                        public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                            Log.d(LOG_APP_NAME,"Server logout response: " + response.isSuccessful());
                        }

                        @Override
                        public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                            Log.d(LOG_APP_NAME,"Server logout failed!", t);
                        }
                    });
        } catch (Exception e){
            Log.d(LOG_APP_NAME,"Server logout failed!", e);
        }

        // Deleting the login response sends the next start to LoginActivity, and deleting the
        // serial number stops reconnectToReader.
        SharedPreferencesUtil.deleteString(AppConfig.READER_SERIAL_NUMBER, this);
        SharedPreferencesUtil.deleteLoginResponse(this);
        finish();
    }

    private void requestPermissionsAndInitializeTerminal() {
        // ACCESS_FINE_LOCATION is required
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // The request code must match the check in onRequestPermissionsResult. Location is
            // asked first, then overlay, and only then is the terminal initialized.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, AppConfig.REQUEST_CODE_LOCATION);
        } else if (!SystemAlertWindowUtils.canDrawOverlays(getPackageName(), this)) {
            // Overlay permission is checked only once location permission is granted.
            requestOverlayPermission();
        } else {
            // The terminal is initialized only when both permissions are present.
            initializeTerminal();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults, as from an interrupted request, does nothing, and the chain waits
        // for the next startup check.
        if(requestCode == AppConfig.REQUEST_CODE_LOCATION && grantResults.length > 0) {
            if(grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // The dialog cannot be cancelled and its button only asks again, so the user
                // cannot pass this step without granting.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.location_access_permission_title)
                        .setMessage(getString(R.string.location_access_permission_message))
                        .setPositiveButton(android.R.string.yes, (dialogInterface, which) -> requestPermissionsAndInitializeTerminal())
                        .setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false)
                        .show();
            } else if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A grant restarts the whole startup check, which then goes on to the overlay
                // step.
                performStartupCheck();
            }
        }
    }

    public void requestOverlayPermission() {
        // The dialog can only be confirmed; it opens the system overlay page for this package, and
        // the result goes to overlaySettingsActivityLauncher.
        new AlertDialog.Builder(this)
                .setTitle(R.string.overlay_access_permission_title)
                .setMessage(getString(R.string.overlay_access_permission_message))
                .setPositiveButton(android.R.string.yes, (dialogInterface, which) -> {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    // Notice: LAUNCHED AS ACTIVITY FOR RESULT
                    overlaySettingsActivityLauncher.launch(intent);
                })
                .setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false)
                .show();
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26 (O), so older devices skip this; creating a channel with
        // an existing ID does not add a second one.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    AppConfig.MAIN_NOTIFICATION_CHANNEL_ID,
                    AppConfig.MAIN_NOTIFICATION_CHANNEL,
                    NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.setDescription(AppConfig.MAIN_NOTIFICATION_CHANNEL_DESC);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.top_menu, menu);
        return true;
    }

    /**
     * Returns true for every id, including unknown ones.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        Log.d(LOG_APP_NAME,"Selected: " + item.getItemId());

        int id = item.getItemId();

        if (id == R.id.logout) {
            performLogout();
        } else if (id == R.id.reader_connections) {
            // Shown animated, with the bottom bar hidden.
            showFragment(FragmentType.READER_CONNECT);
        } else if (id == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        }

        return true;
    }

    /**
     * Shortcut with no arguments, animated, and the bottom bar hidden.
     */
    public void showFragment(String type) {
        showFragment(type, null, true, true);
    }

    /**
     * Creates the fragment for type, adds it on top of the container with type as both tag and
     * back stack name, runs the transaction at once and returns the fragment. STATUS reuses the
     * held instance; every other type gets a new instance on each call, and an unknown type throws
     * RuntimeException. Because add keeps lower fragments in the container, onBackPressed can
     * count them.
     */
    public Fragment showFragment(String type, Bundle bundle, boolean animation, boolean bottomNavigationVisible) {

        Fragment fragment;

        switch (type) {
            case FragmentType.CARD_CHARGE:
                fragment = new CardChargeFragment();
                break;
            case FragmentType.CURRENT_RIDE:
                fragment = new CurrentRideFragment();
                break;
            case FragmentType.READER_UPDATE:
                fragment = new ReaderUpdateFragment();
                break;
            case FragmentType.READER_CONNECT:
                fragment = new ReaderConnectFragment();
                break;
            case FragmentType.STATUS:
                // A new StatusFragment is created only when the field is null.
                fragment = statusFragment != null ? statusFragment: new StatusFragment();
                break;
            default:
                throw new RuntimeException("showFragment() not implemented for type: " + type);
        }

        if (bundle != null) {
            fragment.setArguments(bundle);
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Lets the fragment manager reorder and merge the operations of this transaction.
        fragmentTransaction.setReorderingAllowed(true);

        if (animation) {
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_top);
        }

        // Tag type lets findFragmentByTag(type) find it, as onCreate and onStop do; the back stack
        // name is what getTopFragmentName returns.
        fragmentTransaction.add(R.id.fragment_container_view, fragment, type);
        fragmentTransaction.addToBackStack(type);
        fragmentTransaction.commit();

        if(fragment instanceof ReaderMessageListener) {
            // Added to the static list; only CardChargeFragment and CurrentRideFragment entries
            // are removed, in onFinishCharge.
            readerMessageListeners.add((ReaderMessageListener) fragment);
        }

        // Runs the commit now, so the fragment is attached and counted on the back stack when it
        // is returned.
        getSupportFragmentManager().executePendingTransactions();

        // Passing true hides the bar; false leaves its visibility as it is.
        if (bottomNavigationVisible) {
            bottomNavigationView.setVisibility(View.GONE);
        }

        return fragment;
    }

    public void updateChargeStatus(String status) {
        // Stored in the static field that onBackPressed and onStop read.
        chargeStatus = status;
    }

    public void onFinishCharge() {
        onFinishCharge(true);
    }

    /**
     * With removeFragment false the back stack stays as it is; only orientation, bar and state are
     * reset.
     */
    public void onFinishCharge(boolean removeFragment) {
        if(removeFragment) {
            popBackStackToStatus();
        }

        SystemUtils.lockOrientation(false, this);
        bottomNavigationView.setVisibility(View.VISIBLE);

        // Removing through the iterator avoids the ConcurrentModificationException that removal
        // inside a for-each loop would raise.
        Iterator<ReaderMessageListener> iterator = readerMessageListeners.iterator();
        while (iterator.hasNext()) {
            ReaderMessageListener messageListener = iterator.next();
            if((messageListener instanceof CardChargeFragment) || (messageListener instanceof CurrentRideFragment)) {
                iterator.remove();
            }
        }
        // Reset so back navigation is accepted again.
        chargeStatus = "NOT_STARTED";
    }

    public void processReaderConnected() {
        // Called when a reader connects, so a pending tripId can open its ride.
        checkNotificationStart();
    }

    private void notifyReaderListeners(ReaderMessage readerMessage) {
        // An index loop over the live list; each listener gets the same message object, in the
        // order listeners were added.
        for(int i=0; i < readerMessageListeners.size(); i++) {
            readerMessageListeners.get(i).onMessageReceived(readerMessage);
        }
    }

    /**
     * Stores the operation number as tripId so checkNotificationStart can reopen the ride on the
     * next connection, then returns to STATUS.
     */
    public void processReaderDisconnectedOnCharge(String operationNumber) {
        getIntent().putExtra("tripId", operationNumber);
        popBackStackToStatus();
    }

    /**
     * Pops every back stack entry above the first one (the status fragment).
     */
    private void popBackStackToStatus() {
        // Needs at least two entries, since getBackStackEntryAt throws otherwise. Example: with
        // STATUS, CARD_CHARGE and READER_UPDATE, popping entry 1 inclusive leaves only STATUS.
        getSupportFragmentManager().popBackStack(getSupportFragmentManager().getBackStackEntryAt(1).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen while a forced update is pending closes the activity.
        if(forceUpdate) finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;

        // Any reader discovery still running is stopped once the screen is no longer visible.
        readerConnector.stopActiveReaderDiscovery();

        if (chargeStatus == "CHARGED") {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(FragmentType.CARD_CHARGE);
            if(fragment != null) {
                ((CardChargeFragment) fragment).onAppStop();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reconnects each time the activity comes to the front, including the first start.
        reconnectToReader();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate after recreation.
        outState.putInt("bottomNavigationViewVisibility", bottomNavigationView.getVisibility());
    }

    @Override
    public void onBackPressed() {
        Log.d(LOG_APP_NAME,"On BACK PRESSED!");

        if (chargeStatus != "NOT_STARTED") {
            // Back navigation is ignored while a charge or update is in progress
        } else {
            // Counts fragments in the manager, not back stack entries; with only STATUS left the
            // activity finishes instead of popping STATUS and leaving the container empty.
            int fragmentCount = getSupportFragmentManager().getFragments().size();
            Log.d(LOG_APP_NAME,"ACTIVE FRAGMENTS: " + fragmentCount);
            if (fragmentCount == 1) {
                finish();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Static, so it is shared across activity instances and read by onBackPressed and onStop.
     */
    static String chargeStatus = "NOT_STARTED";
    /**
     * Static and synchronized, so listeners outlive a recreated activity; showFragment adds the
     * entries.
     */
    static private List<ReaderMessageListener> readerMessageListeners = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void onFinishInstallingUpdate(@NonNull ReaderSoftwareUpdate update, @Nullable TerminalException e) {
        Log.d(LOG_APP_NAME,"BT LISTENER: onFinishInstallingUpdate");
        // Progress 1.0 marks completion for the update screen; it is sent whether or not e is
        // null.
        ReaderUpdateMessage readerUpdateMessage = new ReaderUpdateMessage();
        readerUpdateMessage.setType(ReaderMessageType.UPDATE_PROGRESS);
        readerUpdateMessage.setProgress(1.0f);
        readerUpdateMessage.setText("Reader update finished!");
        notifyReaderListeners(readerUpdateMessage);
    }

    @Override
    public void onReportAvailableUpdate(@NonNull ReaderSoftwareUpdate update) {
        Log.d(LOG_APP_NAME,"BT LISTENER: onReportAvailableUpdate");
        ReaderMessage readerMessage = new ReaderMessage();
        readerMessage.setType(ReaderMessageType.AVAILABLE_UPDATE);
        // The text carries the version reported by the reader.
        readerMessage.setText("Available software version: " + update.getVersion());
        notifyReaderListeners(readerMessage);
    }

    @Override
    public void onReportLowBatteryWarning() {
        Log.d(LOG_APP_NAME,"BT LISTENER: onReportLowBatteryWarning");
        ReaderMessage readerMessage = new ReaderMessage();
        readerMessage.setType(ReaderMessageType.SIMPLE_DISPLAY);
        // Uses a localized string, unlike the other messages, which use fixed or toString text.
        readerMessage.setText(getString(R.string.battery_low));
        notifyReaderListeners(readerMessage);
    }

    @Override
    public void onReportReaderEvent(@NonNull ReaderEvent event) {
        Log.d(LOG_APP_NAME,"BT LISTENER: onReportReaderEvent");
        ReaderMessage readerMessage = new ReaderMessage();
        readerMessage.setType(ReaderMessageType.SIMPLE_DISPLAY);
        // Reader events are sent as SIMPLE_DISPLAY with the event's toString text.
        readerMessage.setText(event.toString());
        notifyReaderListeners(readerMessage);
    }

    @Override
    public void onReportReaderSoftwareUpdateProgress(float progress) {
        Log.d(LOG_APP_NAME,"BT LISTENER: onReportReaderSoftwareUpdateProgress: " + progress);
        ReaderUpdateMessage readerMessage = new ReaderUpdateMessage();
        // The progress value is passed on unchanged.
        readerMessage.setType(ReaderMessageType.UPDATE_PROGRESS);
        readerMessage.setText("Updating reader software...");
        readerMessage.setProgress(progress);
        notifyReaderListeners(readerMessage);
    }

    @Override
    public void onRequestReaderDisplayMessage(@NonNull ReaderDisplayMessage message) {
        Log.d(LOG_APP_NAME,"BT LISTENER: onRequestReaderDisplayMessage: " + message);
        ReaderMessage readerMessage = new ReaderMessage();
        // Display requests and input requests below are both sent as CHARGE_MESSAGE with their
        // toString text.
        readerMessage.setType(ReaderMessageType.CHARGE_MESSAGE);
        readerMessage.setText(message.toString());
        notifyReaderListeners(readerMessage);
    }

    @Override
    public void onRequestReaderInput(@NonNull ReaderInputOptions options) {
        Log.d(LOG_APP_NAME,"BT LISTENER: onRequestReaderInput: " + options);
        ReaderMessage readerMessage = new ReaderMessage();
        readerMessage.setType(ReaderMessageType.CHARGE_MESSAGE);
        readerMessage.setText(options.toString());
        notifyReaderListeners(readerMessage);
    }

    @Override
    public void onStartInstallingUpdate(@NonNull ReaderSoftwareUpdate update, @NonNull Cancelable cancelable) {
        Log.d(LOG_APP_NAME,"BT LISTENER: onStartInstallingUpdate");
        // Locks orientation and sets "STARTED", which onBackPressed checks; onFinishCharge or
        // STATUS returning to the top undoes both.
        SystemUtils.lockOrientation(true, this);
        updateChargeStatus("STARTED");

        // runOnUiThread posts the transaction to the main thread, or runs it at once when already
        // there.
        runOnUiThread(() -> showFragment(FragmentType.READER_UPDATE, null, true, true));
    }

    @Override
    public void onUnexpectedReaderDisconnect(@NonNull Reader reader) {
        Log.d(LOG_APP_NAME,"Unexpected reader disconnect!");
        // Uses a separate connector instance; on success or failure, the current status is passed
        // to the status fragment.
        ReaderConnector connector = new ReaderConnector(this, this);
        connector.disconnectReaders(new com.stripe.stripeterminal.external.callable.Callback() {
            @Override
            public void onSuccess() {
                onConnectionStatusChange(Terminal.getInstance().getConnectionStatus());
            }

            @Override
            public void onFailure(@NonNull TerminalException e) {
                onConnectionStatusChange(Terminal.getInstance().getConnectionStatus());
            }
        });
    }

    @Override
    public void onConnectionStatusChange(@NonNull ConnectionStatus status) {
        Log.d(LOG_APP_NAME,"Reader connection status change: " + status);
        // Each status change goes straight to the status fragment.
        statusFragment.updateInformation(status);
    }

    private void startReaderMonitoring() {
        readerConnector.startReaderMonitoring(this);
    }

    @Override
    public void finish() {
        // The flag is cleared before finishing, since onStop may only follow later.
        active = false;
        super.finish();
    }

    @Override
    public void onPaymentStatusChange(@NonNull PaymentStatus status) {
        // Payment status is only logged.
        Log.d(LOG_APP_NAME,"Reader payment status change: " + status);
    }

    private void fixNavbarColors() {
        // Checked and unchecked states use the same color, so the selected item is not
        // highlighted.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked}
                },
                new int[]{
                        Color.parseColor("#000000"),
                        Color.parseColor("#000000")
                }
        );

        bottomNavigationView.setItemIconTintList(colorStateList);
        bottomNavigationView.setItemTextColor(colorStateList);
    }

    @Override
    public void onBackStackChanged() {
        // Runs after every push and every pop.
        String topFragmentName = getTopFragmentName();
        Log.d(LOG_APP_NAME,"Fragment popped to: " + topFragmentName);
        // STATUS on top means any flow above it has ended: state is reset, the bar is shown and
        // the status fragment is refreshed by calling its onResume directly.
        if(FragmentType.STATUS.equals(topFragmentName)) {
            chargeStatus = "NOT_STARTED";
            bottomNavigationView.setVisibility(View.VISIBLE);
            statusFragment.onResume();
        }
    }

    private String getTopFragmentName() {
        int entryCount = getSupportFragmentManager().getBackStackEntryCount();
        // The top is the last entry; at least one entry is needed, since getBackStackEntryAt
        // throws on an empty stack.
        FragmentManager.BackStackEntry topStackEntry = getSupportFragmentManager().getBackStackEntryAt(entryCount - 1);
        return topStackEntry.getName();
    }
}
