/*
 * Status panel that shows the reader's connection state, battery level, stored serial number and
 * one pending reader message. updateInformation and onMessageReceived may be called at any time,
 * and they only record state in fields. refreshStatus and showReaderMessage copy that state to the
 * views, but only while isCreated (the view has been built) and isVisible (between onResume and
 * onPause) are both true. onResume calls updateTerminalInformation, which pulls the Terminal's
 * current status once it is initialised and redraws, so changes made while the panel was hidden
 * appear when it returns. The connect button opens the reader-connect screen through MainActivity.
 */
package com.dorvemex.pbscard.fragment;

import static com.dorvemex.pbscard.config.AppConfig.LOG_APP_NAME;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.dorvemex.pbscard.R;
import com.dorvemex.pbscard.activity.MainActivity;
import com.dorvemex.pbscard.config.AppConfig;
import com.dorvemex.pbscard.ext.stripe.ReaderMessage;
import com.dorvemex.pbscard.ext.stripe.ReaderMessageListener;
import com.dorvemex.pbscard.ext.stripe.ReaderMessageType;
import com.dorvemex.pbscard.utils.SharedPreferencesUtil;
import com.stripe.stripeterminal.Terminal;
import com.stripe.stripeterminal.external.models.ConnectionStatus;

public class StatusFragment extends Fragment implements ReaderMessageListener {

    private TextView readerConnectionStatusTextView;
    private TextView readerSerialNoTextView;
    private TextView readerBatteryTextInfoTextView;
    private TextView readerHint;
    private Button readerConnectButton;
    private CardView readerCommandsView;
    private LinearLayout readerMessageContainer;
    private TextView readerMessageTextView;
    private Button readerMessageButton;

    /**
     * A View visibility constant applied to the hint. The CONNECTED case leaves it unchanged.
     */
    private int readerHintVisibility = View.VISIBLE;

    /**
     * Holds a string resource id, not text. It is passed to setText as an id.
     */
    private int readerStatus = R.string.dots;
    private String readerBattery = "...";
    /**
     * Only the NOT_CONNECTED case sets this to true, so the commands card is shown only when no
     * reader is connected.
     */
    private boolean visibleCommandsView = true;

    /**
     * At most one message is held at a time; each new one replaces the last.
     */
    private ReaderMessage readerMessage = null;

    /**
     * Together with isVisible, this gates every view update, because the views exist only after
     * onViewCreated.
     */
    private boolean isCreated = false;
    private boolean isVisible = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //inflate your layout and return it
        return inflater.inflate(
                R.layout.fragment_status, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Replaces the "..." initialiser with the resource string, now that a context is
        // available.
        readerBattery = getString(R.string.dots);

        readerConnectionStatusTextView = getView().findViewById(R.id.reader_connection_status);

        readerSerialNoTextView = getView().findViewById(R.id.reader_serial);

        readerBatteryTextInfoTextView = getView().findViewById(R.id.reader_battery);

        readerCommandsView = getView().findViewById(R.id.reader_commands_view);

        readerHint = getView().findViewById(R.id.reader_hint);

        readerConnectButton = getView().findViewById(R.id.reader_connect_button);
        readerConnectButton.setOnClickListener(view1 -> {
            ((MainActivity) getActivity()).showFragment(FragmentType.READER_CONNECT);
        });

        readerMessageContainer = getView().findViewById(R.id.reader_message_container);
        readerMessageTextView = getView().findViewById(R.id.reader_message);
        readerMessageButton = getView().findViewById(R.id.reader_message_button);

        // Set before refreshStatus so the gate can pass. On first creation isVisible is still
        // false here, because onResume runs later, so the views are filled in from onResume.
        isCreated = true;

        refreshStatus();
    }

    @Override
    public void onResume() {
        super.onResume();

        isVisible = true;

        updateTerminalInformation();
    }

    @Override
    public void onPause() {
        super.onPause();

        isVisible = false;
    }

    /**
     * Update the UI to reflect the connection status.
     *
     * @param connectionStatus Indicates whether the app is connected to a reader.
     */
    public void updateInformation(ConnectionStatus connectionStatus) {
        // CONNECTED keeps the hint visibility and any pending message as they are, while every
        // other state clears the message. For example, NOT_CONNECTED sets the "not connected"
        // text, shows the commands card and the hint, and drops any message.
        switch (connectionStatus) {
            case CONNECTED:
                readerStatus = R.string.status_connected;
                visibleCommandsView = false;
                break;
            case NOT_CONNECTED:
                readerStatus = R.string.status_not_connected;
                visibleCommandsView = true;
                readerHintVisibility = View.VISIBLE;
                readerMessage = null;
                break;
            case CONNECTING:
                readerStatus = R.string.status_connecting;
                visibleCommandsView = false;
                readerHintVisibility = View.GONE;
                readerMessage = null;
                break;
            default:
                readerStatus = R.string.status_unknown;
                visibleCommandsView = false;
                readerHintVisibility = View.GONE;
                readerMessage = null;
        }

        // Does nothing while hidden; the fields keep these values until the next onResume redraws
        // them.
        refreshStatus();
    }

    public void updateTerminalInformation() {
        // Skipped until the Terminal has been initialised, so no status is read before then.
        if (Terminal.isInitialized()) {
            updateInformation(Terminal.getInstance().getConnectionStatus());
            refreshStatus();
            showReaderMessage();
        }
    }

    private void refreshStatus() {
        Log.d(LOG_APP_NAME, "IS VISIBLE: " + isVisible);
        if (isVisible && isCreated) {
            // The battery text is computed before posting, so the posted block shows the value
            // just read.
            updateReaderBattery();
            getActivity().runOnUiThread(() -> {
                readerHint.setVisibility(readerHintVisibility);
                if (visibleCommandsView) {
                    readerCommandsView.setVisibility(View.VISIBLE);
                } else {
                    readerCommandsView.setVisibility(View.GONE);
                }
                readerConnectionStatusTextView.setText(readerStatus);
                readerBatteryTextInfoTextView.setText(readerBattery);
                ((MainActivity) getActivity()).checkNotificationStart();
            });

            // The serial saved by ReaderConnectFragment after a successful connection; when none
            // is stored, setReaderSerialNo shows dots.
            String readerSerialNo = SharedPreferencesUtil.loadString(AppConfig.READER_SERIAL_NUMBER, getActivity());
            setReaderSerialNo(readerSerialNo);
        }
    }

    private void updateReaderBattery() {
        try {
            // For example, a battery level of 0.57 gives "57%". %.0f rounds, so 0.996 gives
            // "100%". Any exception, including one raised when no reader is connected, falls back
            // to dots.
            readerBattery = String.format("%.0f%%", Terminal.getInstance().getConnectedReader().getBatteryLevel() * 100);
        } catch (Exception e) {
            Log.d(LOG_APP_NAME, "Failed to read reader battery level!");
            readerBattery = getString(R.string.dots);
        }
    }

    private void setReaderSerialNo(String readerSerialNo) {
        getActivity().runOnUiThread(() -> {
            String visibleSerialNo = readerSerialNo == null ? getString(R.string.dots) : readerSerialNo;
            readerSerialNoTextView.setText(visibleSerialNo);
        });
    }

    /**
     * Uses the same visible-and-created gate as refreshStatus, and the message type decides what
     * is shown.
     */
    private void showReaderMessage() {
        if (isVisible && isCreated) {
            if (readerMessage != null) {
                // show reader message
                switch (readerMessage.getType()) {
                    case ReaderMessageType.AVAILABLE_UPDATE:
                        // Pressing OK clears the message and hides the container before asking the
                        // Terminal to install the available update.
                        readerMessageButton.setOnClickListener(view -> {
                            readerMessageTextView.setText("");
                            readerMessageContainer.setVisibility(View.GONE);
                            readerMessage = null;

                            // start update
                            Terminal.getInstance().installAvailableUpdate();
                        });

                        getActivity().runOnUiThread(() -> {
                            readerMessageTextView.setText(R.string.reader_update_available_message_1);
                            readerMessageButton.setText(R.string.ok);
                            readerMessageButton.setVisibility(View.VISIBLE);
                            readerMessageContainer.setVisibility(View.VISIBLE);
                        });
                        break;
                    case ReaderMessageType.SIMPLE_DISPLAY:
                        // For a plain message, OK only dismisses it.
                        readerMessageButton.setOnClickListener(view -> {
                            readerMessageTextView.setText("");
                            readerMessageContainer.setVisibility(View.GONE);
                            readerMessage = null;
                        });

                        getActivity().runOnUiThread(() -> {
                            readerMessageTextView.setText(readerMessage.getText());
                            readerMessageButton.setText(R.string.ok);
                            readerMessageButton.setVisibility(View.VISIBLE);
                            readerMessageContainer.setVisibility(View.VISIBLE);
                        });
                        break;
                    // Clears the display at once, without posting to the UI thread.
                    case ReaderMessageType.CLEAR_MESSAGES:
                        readerMessageTextView.setText("");
                        readerMessageContainer.setVisibility(View.GONE);
                        readerMessage = null;
                        break;
                }
            } else {
                // hide reader message
                if (readerMessageTextView != null && readerMessageContainer != null) {
                    readerMessageTextView.setText("");
                    readerMessageContainer.setVisibility(View.GONE);
                }
                readerMessage = null;
            }
        }
    }

    @Override
    public void onMessageReceived(ReaderMessage message) {
        // The message is stored before the check, so one that arrives while the panel is hidden
        // can still be shown later. For example, if it arrives while hidden and the reader is
        // CONNECTED, onResume shows it, because updateInformation keeps messages in that state. If
        // the status is NOT_CONNECTED, the message is cleared.
        readerMessage = message;
        showReaderMessage();
    }
}
