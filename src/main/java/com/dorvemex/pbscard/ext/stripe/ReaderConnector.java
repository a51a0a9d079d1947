/*
 * Wraps the Stripe Terminal singleton to discover Bluetooth card readers, connect to one and start
 * a foreground monitoring service. reconnectToReader chains the pieces: it runs discoverReaders,
 * scans each discovered list for the remembered serial number, then calls connectToReader with the
 * location id from the stored login response. The instance keeps the handle of the latest scan so
 * stopActiveReaderDiscovery can cancel it, plus a volatile flag that stops overlapping reconnect
 * attempts from starting a second scan. disconnectReaders, connectToReader and discoverReaders
 * call Terminal.getInstance() without checking, so they expect initializeTerminal to have
 * succeeded first.
 */
package com.dorvemex.pbscard.ext.stripe;

import static com.dorvemex.pbscard.config.AppConfig.LOG_APP_NAME;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.dorvemex.pbscard.config.AppConfig;
import com.dorvemex.pbscard.model.LoginResponse;
import com.dorvemex.pbscard.utils.SharedPreferencesUtil;
import com.stripe.stripeterminal.Terminal;
import com.stripe.stripeterminal.external.callable.BluetoothReaderListener;
import com.stripe.stripeterminal.external.callable.Callback;
import com.stripe.stripeterminal.external.callable.Cancelable;
import com.stripe.stripeterminal.external.callable.ReaderCallback;
import com.stripe.stripeterminal.external.callable.TerminalListener;
import com.stripe.stripeterminal.external.models.ConnectionConfiguration;
import com.stripe.stripeterminal.external.models.ConnectionStatus;
import com.stripe.stripeterminal.external.models.DiscoveryConfiguration;
import com.stripe.stripeterminal.external.models.DiscoveryMethod;
import com.stripe.stripeterminal.external.models.Reader;
import com.stripe.stripeterminal.external.models.TerminalException;
import com.stripe.stripeterminal.log.LogLevel;

import java.util.List;

/**
 * Manages and assists in connecting to a reader
 */
public class ReaderConnector {

    /**
     * Used to load the stored login response when connecting.
     */
    private Context context;

    // Listeners
    private BluetoothReaderListener bluetoothReaderListener;

    /**
     * Handle from the most recent discoverReaders call, overwritten by each new scan; it is null
     * until the first one.
     */
    private Cancelable activeReaderDiscovery;

    /**
     * Set while a reconnect scan runs. It is volatile because the SDK callbacks that clear it may
     * run on a different thread than the caller.
     */
    private volatile boolean reconnectingToReader = false;

    public ReaderConnector(BluetoothReaderListener bluetoothReaderListener, Context context) {
        this.context = context;
        this.bluetoothReaderListener = bluetoothReaderListener;
    }

    /**
     * Re-connect to previously connected device
     */
    public void reconnectToReader(final String readerSerialNumber, TerminalListener terminalListener) {
        // Both an initialised terminal and a serial number are required; if either is missing, the
        // listener is told NOT_CONNECTED at once.
        if(Terminal.isInitialized() && readerSerialNumber != null) {
            switch (Terminal.getInstance().getConnectionStatus()) {
                case NOT_CONNECTED:
                    // A repeat call while a reconnect is in progress returns silently, leaving the
                    // listener to the attempt already running.
                    if (!reconnectingToReader) {
                        Log.d(LOG_APP_NAME, "Reconnect to reader started...");
                        reconnectingToReader = true;
                        discoverReaders(
                                (readers) -> {
                                    // Each discovery update is searched for a case-insensitive
                                    // serial match. The first match is connected and the rest of
                                    // that list is skipped.
                                    for(int i = 0; i < readers.size(); i++) {
                                        // Find device with same serial number as last connected device
                                        if(readerSerialNumber.equalsIgnoreCase(readers.get(i).getSerialNumber())) {
                                            connectToReader(readers.get(i), new ReaderCallback() {
                                                @Override
                                                public void onSuccess(Reader reader) {
                                                    Log.d(LOG_APP_NAME, "Re-connected to reader: " + reader.getSerialNumber());
                                                    reconnectingToReader = false;
                                                    // Notify terminal of connection
                                                    terminalListener.onConnectionStatusChange(Terminal.getInstance().getConnectionStatus());
                                                }

                                                @Override
                                                public void onFailure(TerminalException e) {
                                                    Log.e(LOG_APP_NAME, "Failed to re-connect to reader: " + readerSerialNumber, e);
                                                    reconnectingToReader = false;
                                                    terminalListener.onConnectionStatusChange(ConnectionStatus.NOT_CONNECTED);
                                                }
                                            });
                                            break;
                                        }
                                    }
                                },

                                new DiscoverReadersCallback() {
                                    @Override
                                    public void onSuccess() {
                                        // Completion of the scan only clears the flag, so if no
                                        // reader with the serial was found the listener is not
                                        // notified.
                                        reconnectingToReader = false;
                                    }

                                    @Override
                                    public void onFailure(TerminalException e) {
                                        reconnectingToReader = false;
                                        terminalListener.onConnectionStatusChange(ConnectionStatus.NOT_CONNECTED);
                                    }
                                });
                    }

                    // Statuses other than NOT_CONNECTED and CONNECTED, such as a connection in
                    // progress, fall through with no action and no notification.
                    break;
                case CONNECTED:
                    // If already connected, just notify listener as there may be something waiting for this status change
                    Log.d(LOG_APP_NAME, "Reader already connected, notifying of status!");
                    terminalListener.onConnectionStatusChange(Terminal.getInstance().getConnectionStatus());
                    break;
            }
        } else {
            Log.d(LOG_APP_NAME, "Reader serial number is NULL, not re-connecting!");
            terminalListener.onConnectionStatusChange(ConnectionStatus.NOT_CONNECTED);
        }
    }

    /**
     * Disconnect all connected readers
     */
    public void disconnectReaders(Callback callback) {
        // When no reader is connected nothing happens and the callback is never invoked, so
        // callers must not wait on it in that case.
        if (Terminal.getInstance().getConnectionStatus() == ConnectionStatus.CONNECTED) {
            Terminal.getInstance().disconnectReader(callback);
        }
    }

    /**
     * Clear cached credentials
     */
    public void clearCredentials() {
        if(Terminal.isInitialized()) {
            Terminal.getInstance().clearCachedCredentials();
        }
    }

    /**
     * Initializes a connection to a bluetooth-based reader
     *
     * @param reader   The reader to connect to
     */
    public void connectToReader(Reader reader, ReaderCallback finishedCallback) {
        // Get device location id from the stored login response
        LoginResponse response = SharedPreferencesUtil.loadLoginResponse(context);

        // The login response is dereferenced without a check, so one must be stored before
        // connecting. Its location id ties the reader connection to that location.
        ConnectionConfiguration.BluetoothConnectionConfiguration connectionConfiguration =
                new ConnectionConfiguration.BluetoothConnectionConfiguration(response.getLocationId());

        // Connect to reader
        Terminal.getInstance().connectBluetoothReader(
                reader,
                connectionConfiguration,
                bluetoothReaderListener, finishedCallback);
    }

    /**
     * Discover Bluetooth readers using a Bluetooth scan
     */
    public void discoverReaders(ProcessNewReadersCallback processNewReadersCallback, Callback callback) {
        // SIMULATED_READER (false) selects real readers rather than the simulated one. 10*1000 =
        // 10000 is the timeout value passed.
        DiscoveryConfiguration config = new DiscoveryConfiguration(
                10*1000,
                DiscoveryMethod.BLUETOOTH_SCAN, AppConfig.SIMULATED_READER);
        // The lambda adapts the SDK's discovered-readers updates to ProcessNewReadersCallback,
        // which may run several times per scan as the list changes. The returned Cancelable is
        // kept for stopActiveReaderDiscovery.
        activeReaderDiscovery = Terminal.getInstance().discoverReaders(config,
                list -> processNewReadersCallback.processNewReaders(list),
                callback);
    }

    /**
     * Stops any active reader discover process
     */
    public void stopActiveReaderDiscovery() {
        // Does nothing when no scan has run or the last one already completed. Cancel outcomes are
        // only logged, and synchronous exceptions are swallowed.
        if(activeReaderDiscovery != null && !activeReaderDiscovery.isCompleted()) {
            try {
                activeReaderDiscovery.cancel(new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d(LOG_APP_NAME, "Reader discovery successfully stopped!");
                    }

                    @Override
                    public void onFailure(TerminalException e) {
                        Log.d(LOG_APP_NAME, "Error stopping reader discovery!", e);
                    }
                });
            } catch(Exception e) {
                Log.d(LOG_APP_NAME, "Failed to cancel reader discovery!", e);
            }
        }
    }

    /**
     * Start a reader monitoring foreground service
     */
    public void startReaderMonitoring(Context context) {
        // Uses the argument rather than the stored context field.
        Intent intent = new Intent(context, ReaderMonitorService.class);
        // From Android 8 onward the start goes through startForegroundService, and the service
        // must then call startForeground promptly, which ReaderMonitorService does in
        // onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else context.startService(intent);
    }

    /**
     * Gets the current battery level of the connected reader
     * @return current battery level, or -1 if unable to be determined
     */
    public static float getBatteryLevel() {
        if(Terminal.isInitialized()) {
            try {
                // Any exception thrown while reading the level is logged and turns into the -1
                // result.
                return Terminal.getInstance().getConnectedReader().getBatteryLevel();
            } catch (Exception e) {
                Log.w(LOG_APP_NAME, "Failed attempt to get battery level!", e);
            }
        }
        return -1;
    }

    /**
     * Initialize the Stripe Terminal instance
     */
    public static void initializeTerminal(Context context,
                                          final TokenProvider tokenProvider, TerminalListener terminalListener) {
        // A second call does nothing, so the first token provider and listener stay in effect. A
        // failed init is only logged, leaving Terminal.isInitialized() false for later checks.
        if(!Terminal.isInitialized()) {
            try {
                Terminal.initTerminal(context, LogLevel.VERBOSE,
                        tokenProvider,
                        terminalListener);
            } catch(Exception e) {
                Log.e(LOG_APP_NAME, "Terminal init failed!", e);
            }
        }
    }

    /**
     * Receives each reader list reported during a scan started by discoverReaders.
     */
    public interface ProcessNewReadersCallback {
        public void processNewReaders(List<? extends Reader> list);
    }

    /**
     * Base callback that only logs. reconnectToReader subclasses it and replaces both methods
     * without calling these.
     */
    private class DiscoverReadersCallback implements Callback {

        @Override
        public void onSuccess() {
            Log.d(LOG_APP_NAME, "Finished discovering readers");
        }

        @Override
        public void onFailure(TerminalException e) {
            Log.e(LOG_APP_NAME, "Terminal error!", e);
        }
    }
}
