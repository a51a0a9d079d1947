// Part of a stand-in for the Stripe Terminal SDK (not served by any registry here) and its simulated Bluetooth reader.
package com.stripe.stripeterminal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.stripeterminal.external.callable.BluetoothReaderListener;
import com.stripe.stripeterminal.external.callable.Callback;
import com.stripe.stripeterminal.external.callable.Cancelable;
import com.stripe.stripeterminal.external.callable.ConnectionTokenCallback;
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider;
import com.stripe.stripeterminal.external.callable.DiscoveryListener;
import com.stripe.stripeterminal.external.callable.PaymentIntentCallback;
import com.stripe.stripeterminal.external.callable.ReaderCallback;
import com.stripe.stripeterminal.external.callable.TerminalListener;
import com.stripe.stripeterminal.external.models.ConnectionConfiguration;
import com.stripe.stripeterminal.external.models.ConnectionStatus;
import com.stripe.stripeterminal.external.models.ConnectionTokenException;
import com.stripe.stripeterminal.external.models.DeviceType;
import com.stripe.stripeterminal.external.models.DiscoveryConfiguration;
import com.stripe.stripeterminal.external.models.PaymentIntent;
import com.stripe.stripeterminal.external.models.PaymentStatus;
import com.stripe.stripeterminal.external.models.Reader;
import com.stripe.stripeterminal.external.models.ReaderDisplayMessage;
import com.stripe.stripeterminal.external.models.ReaderEvent;
import com.stripe.stripeterminal.external.models.ReaderInputOptions;
import com.stripe.stripeterminal.external.models.ReaderSoftwareUpdate;
import com.stripe.stripeterminal.external.models.TerminalException;
import com.stripe.stripeterminal.log.LogLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The terminal with its simulated Bluetooth readers nearby. Answers come on the main thread,
 * posted, as a device's would; a card is presented CARD_DELAY_MS after collection starts.
 */
public class Terminal {
    private static final long CARD_DELAY_MS = 1000;
    private static Terminal instance;
    private static boolean declinedCard;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ConnectionTokenProvider tokenProvider;
    private final TerminalListener listener;
    // A normal reader, one low on battery and one with a software update
    private final List<Reader> readers = Arrays.asList(
            new Reader("STRM2SIM0001", DeviceType.STRIPE_M2, 0.87f),
            new Reader("CHB2XSIM0002", DeviceType.CHIPPER_2X, 0.05f),
            new Reader("WPC3SIM0003", DeviceType.WISEPAD_3, 0.62f));
    private final Map<Reader, ReaderSoftwareUpdate> updates = new HashMap<>();
    private ConnectionStatus status = ConnectionStatus.NOT_CONNECTED;
    private Reader connectedReader;
    private BluetoothReaderListener readerListener;

    private Terminal(ConnectionTokenProvider tokenProvider, TerminalListener listener) {
        this.tokenProvider = tokenProvider;
        this.listener = listener;
        updates.put(readers.get(2), new ReaderSoftwareUpdate("2.1.0"));
    }

    /**
     * Context and log level are ignored here, while the SDK uses logLevel to set its logging.
     */
    public static void initTerminal(Context context, LogLevel logLevel,
                                    ConnectionTokenProvider tokenProvider, TerminalListener listener) {
        instance = new Terminal(tokenProvider, listener);
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static Terminal getInstance() {
        if (instance == null) throw new IllegalStateException("Terminal is not initialized");
        return instance;
    }

    /** For tests: cards presented from now on are declined for insufficient funds, until set back. */
    public static void presentDeclinedCard(boolean declined) {
        declinedCard = declined;
    }

    /** For tests: forgets the instance (the next initTerminal starts fresh) and the declined card. */
    public static void resetForTests() {
        instance = null;
        declinedCard = false;
    }

    public ConnectionStatus getConnectionStatus() {
        return status;
    }

    public Reader getConnectedReader() {
        return connectedReader;
    }

    /** A token is fetched on every connect, so none is cached. */
    public void clearCachedCredentials() {
    }

    /**
     * The configuration is ignored: the same three simulated readers are always reported and
     * discovery ends right after, whereas the SDK discovers by the configured discovery method.
     */
    public Cancelable discoverReaders(DiscoveryConfiguration config, DiscoveryListener discoveryListener,
                                      Callback callback) {
        Job job = new Job(() -> callback.onFailure(new TerminalException("Reader discovery canceled")));
        job.post(0, () -> discoveryListener.onUpdateDiscoveredReaders(new ArrayList<>(readers)));
        job.finish(0, callback::onSuccess);
        return job;
    }

    public void connectBluetoothReader(Reader reader, ConnectionConfiguration.BluetoothConnectionConfiguration config,
                                       BluetoothReaderListener readerListener, ReaderCallback callback) {
        String locationId = config.getLocationId();
        if (locationId == null || locationId.isEmpty()) {
            main.post(() -> callback.onFailure(new TerminalException("A location id is needed to connect a reader")));
            return;
        }
        status = ConnectionStatus.CONNECTING;
        main.post(() -> listener.onConnectionStatusChange(ConnectionStatus.CONNECTING));
        tokenProvider.fetchConnectionToken(new ConnectionTokenCallback() {
            @Override
            public void onSuccess(String token) {
                main.post(() -> {
                    connectedReader = reader;
                    Terminal.this.readerListener = readerListener;
                    report(ConnectionStatus.CONNECTED);
                    callback.onSuccess(reader);
                });
                // The reader then reports its state
                main.post(() -> {
                    if (reader.getBatteryLevel() < 0.1f) readerListener.onReportLowBatteryWarning();
                    if (updates.containsKey(reader)) readerListener.onReportAvailableUpdate(updates.get(reader));
                });
            }

            @Override
            public void onFailure(ConnectionTokenException e) {
                main.post(() -> {
                    report(ConnectionStatus.NOT_CONNECTED);
                    callback.onFailure(new TerminalException(e.getMessage()));
                });
            }
        });
    }

    public void disconnectReader(Callback callback) {
        main.post(() -> {
            connectedReader = null;
            report(ConnectionStatus.NOT_CONNECTED);
            callback.onSuccess();
        });
    }

    public void installAvailableUpdate() {
        Reader reader = connectedReader;
        ReaderSoftwareUpdate update = reader == null ? null : updates.get(reader);
        if (update == null) return;
        BluetoothReaderListener l = readerListener;
        Job job = new Job(null);
        job.post(0, () -> l.onStartInstallingUpdate(update, job));
        for (float progress : new float[] {0.25f, 0.5f, 0.75f}) {
            job.post(0, () -> l.onReportReaderSoftwareUpdateProgress(progress));
        }
        job.finish(0, () -> {
            updates.remove(reader);
            l.onFinishInstallingUpdate(update, null);
        });
    }

    /** The intent's id is the client secret's part before "_secret_" ("pi_..._secret_..."). */
    public void retrievePaymentIntent(String clientSecret, PaymentIntentCallback callback) {
        // Stripe is not contacted: the intent is built from the client secret's id alone, while
        // the SDK retrieves the full intent from Stripe's API.
        int end = clientSecret == null ? -1 : clientSecret.indexOf("_secret_");
        main.post(() -> {
            if (end > 3 && clientSecret.startsWith("pi_")) {
                callback.onSuccess(new PaymentIntent(clientSecret.substring(0, end)));
            } else {
                callback.onFailure(new TerminalException("No such payment intent: " + clientSecret));
            }
        });
    }

    /** The reader asks for a card, which is presented CARD_DELAY_MS later; cancelable until then. */
    public Cancelable collectPaymentMethod(PaymentIntent intent, PaymentIntentCallback callback) {
        BluetoothReaderListener l = readerListener;
        Job job = new Job(() -> callback.onFailure(new TerminalException("Payment collection canceled")));
        job.post(0, () -> {
            if (connectedReader == null) return;
            listener.onPaymentStatusChange(PaymentStatus.WAITING_FOR_INPUT);
            l.onRequestReaderInput(new ReaderInputOptions("Swipe / Insert / Tap"));
            l.onRequestReaderDisplayMessage(ReaderDisplayMessage.INSERT_OR_SWIPE_CARD);
        });
        job.finish(CARD_DELAY_MS, () -> {
            if (connectedReader == null) {
                callback.onFailure(new TerminalException("No reader is connected"));
            } else {
                l.onReportReaderEvent(ReaderEvent.CARD_INSERTED);
                callback.onSuccess(intent);
            }
        });
        return job;
    }

    /**
     * Only presentDeclinedCard can make a card fail here; the SDK gets the outcome from Stripe.
     */
    public void processPayment(PaymentIntent intent, PaymentIntentCallback callback) {
        main.post(() -> {
            listener.onPaymentStatusChange(PaymentStatus.PROCESSING);
            listener.onPaymentStatusChange(PaymentStatus.READY);
            if (connectedReader == null) {
                callback.onFailure(new TerminalException("No reader is connected"));
            } else if (declinedCard) {
                callback.onFailure(new TerminalException("Your card has insufficient funds."));
            } else {
                callback.onSuccess(intent);
            }
        });
    }

    private void report(ConnectionStatus newStatus) {
        status = newStatus;
        listener.onConnectionStatusChange(newStatus);
    }

    /**
     * A reader operation run as posted steps. A cancel is answered at once, not posted: the app
     * leaves its screen right after asking, so a later answer would reach a detached fragment.
     */
    private class Job implements Cancelable {
        private final Runnable onCancel;
        private boolean completed;

        Job(Runnable onCancel) {
            this.onCancel = onCancel;
        }

        void post(long delayMs, Runnable step) {
            main.postDelayed(() -> {
                if (!completed) step.run();
            }, delayMs);
        }

        void finish(long delayMs, Runnable step) {
            post(delayMs, () -> {
                completed = true;
                step.run();
            });
        }

        @Override
        public void cancel(Callback callback) {
            if (completed) {
                callback.onFailure(new TerminalException("The operation has already completed"));
                return;
            }
            completed = true;
            if (onCancel != null) onCancel.run();
            callback.onSuccess();
        }

        @Override
        public boolean isCompleted() {
            return completed;
        }
    }
}
