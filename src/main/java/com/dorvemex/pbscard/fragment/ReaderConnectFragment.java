/*
 * Lets the user pick and connect a Bluetooth card reader, or shows the one remembered from an
 * earlier connection. onViewCreated builds a ReaderConnector from the host activity, wires the
 * reader list and the disconnect button, then checks Bluetooth before calling findReaders.
 * findReaders branches on the stored serial: if one is present the connected-reader layout is
 * shown, otherwise the list is cleared and discovery starts, and each discovered batch is merged
 * into loadedReaders, which backs the adapter. Tapping a reader connects to it; on success the
 * serial is saved and, once the user confirms, MainActivity is told and findReaders runs again to
 * show the connected layout. The static active flag, true between onStart and onStop, decides
 * whether result dialogs appear, and onStop also stops any running discovery.
 */
package com.dorvemex.pbscard.fragment;

import static com.dorvemex.pbscard.config.AppConfig.LOG_APP_NAME;

import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dorvemex.pbscard.R;
import com.dorvemex.pbscard.activity.MainActivity;
import com.dorvemex.pbscard.adapter.ReaderViewAdapter;
import com.dorvemex.pbscard.config.AppConfig;
import com.dorvemex.pbscard.ext.stripe.ReaderConnector;
import com.dorvemex.pbscard.utils.AlertDialogHelper;
import com.dorvemex.pbscard.utils.ProgressSpinner;
import com.dorvemex.pbscard.utils.SharedPreferencesUtil;
import com.stripe.stripeterminal.Terminal;
import com.stripe.stripeterminal.external.callable.BluetoothReaderListener;
import com.stripe.stripeterminal.external.callable.Callback;
import com.stripe.stripeterminal.external.callable.ReaderCallback;
import com.stripe.stripeterminal.external.models.Reader;
import com.stripe.stripeterminal.external.models.TerminalException;

import java.util.LinkedList;
import java.util.List;

/**
 * Both the reader list's item clicks and the disconnect button's clicks are delivered to this
 * class, which registers itself as the listener for each in onViewCreated.
 */
public class ReaderConnectFragment extends Fragment implements AdapterView.OnItemClickListener,
        View.OnClickListener {

    /**
     * The list given to readerAdapter. It is cleared at the start of each search and appended to
     * by processNewReaders, and every change is followed by notifyDataSetChanged on the UI thread.
     */
    private final List<Reader> loadedReaders = new LinkedList<>();
    private ListView listView;
    private ReaderViewAdapter readerAdapter;
    private Button disconnectButton;
    private TextView connectedReaderTextView;
    private LinearLayout readerSearchLayout;
    private LinearLayout connectedReaderLayout;
    private ProgressBar searchProgressBar;

    /**
     * Created in onViewCreated, so discovery, connecting, disconnecting and the stop call in
     * onStop all depend on the view having been created first.
     */
    private ReaderConnector readerConnector;

    private ProgressSpinner progressSpinner;

    /**
     * Static, so it is shared by every instance of this fragment. Dialogs posted from reader
     * callbacks are shown only while it is true, so a result that arrives after onStop produces no
     * dialog.
     */
    static boolean active = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called, where menu.clear() removes whatever menu
        // items the host has added while this screen is shown.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //inflate your layout and return it
        return inflater.inflate(
                R.layout.activity_reader_connect, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast means the host activity must implement BluetoothReaderListener, or this line
        // throws ClassCastException.
        readerConnector = new ReaderConnector((BluetoothReaderListener) getActivity(), getActivity());

        connectedReaderLayout = getView().findViewById(R.id.connected_reader);
        readerSearchLayout = getView().findViewById(R.id.reader_search);
        progressSpinner = new ProgressSpinner(R.id.progress_bar, getActivity());
        searchProgressBar = getView().findViewById(R.id.search_progress_bar);

        listView = getView().findViewById(R.id.reader_list_view);

        readerAdapter = new ReaderViewAdapter(getActivity(),
                R.id.reader_list_view, loadedReaders);

        listView.setAdapter(readerAdapter);
        listView.setOnItemClickListener(this);

        disconnectButton = getView().findViewById(R.id.disconnect_button);
        disconnectButton.setOnClickListener(this);

        connectedReaderTextView = getView().findViewById(R.id.connected_reader_text_view);

        // Runs last because every branch it can take touches the views looked up above.
        checkBluetoothAndFindReaders();
    }

    /**
     * Called when a reader has been connected successfully
     */
    private void processReaderConnected(Reader reader) {
        Log.d(LOG_APP_NAME, "Reader connected: " + reader);
        // findReaders checks this stored serial on the next visit. If it is present, discovery is
        // skipped and the connected-reader layout is shown. The list's context stays set once the
        // screen has been left, so the serial is stored then too.
        SharedPreferencesUtil.saveString(AppConfig.READER_SERIAL_NUMBER, reader.getSerialNumber(), listView.getContext());

        progressSpinner.hide();

        // The connect callback can arrive after the fragment has been detached, when getActivity()
        // would return null, so the dialog is skipped in that case.
        if (isAdded()) showSuccessDialog(reader);
    }

    private void processReaderConnectFailed(TerminalException e) {
        Log.e(LOG_APP_NAME, "Reader connect failed!", e);
        progressSpinner.hide();
        if (isAdded()) showConnectFailedDialog(e);
    }

    private void checkBluetoothAndFindReaders() {
        // check bluetooth is enabled
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            // Device doesn't support Bluetooth, so we can't use this app
            AlertDialogHelper.showSimpleAlert(R.string.bluetooth_not_supported_title,
                    R.string.bluetooth_not_supported_message,
                    "ALERT",
                    getActivity());

        } else if (!bluetoothAdapter.isEnabled()) {
            // The dialog cannot be cancelled, so OK is the only way out, and it opens the settings
            // screen; this branch does not call findReaders.
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.bluetooth_enable_title)
                    .setMessage(R.string.bluetooth_enable_message)
                    .setPositiveButton(R.string.ok, (dialog, which) -> startBluetoothSettings())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .show();
        } else {
            // Bluetooth enabled, go ahead
            findReaders();
        }
    }

    private void startBluetoothSettings() {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // This targets the system Bluetooth settings screen by its explicit component name. Where
        // the device's settings app has no such activity, the public Bluetooth settings action is
        // used instead.
        ComponentName cn = new ComponentName("com.android.settings",
                "com.android.settings.bluetooth.BluetoothSettings");
        intent.setComponent(cn);
        // Required because the launch targets a separate settings task rather than this app's
        // task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }


    /**
     * A non-null stored serial means a reader was connected earlier. For example, after
     * processReaderConnected saves it, the OK button in the success dialog calls this method and
     * the connected-reader layout appears instead of a new search.
     */
    private void findReaders() {
        String serialNo = SharedPreferencesUtil.loadString(AppConfig.READER_SERIAL_NUMBER, getActivity());
        if (serialNo != null) {
            showConnectedReader(serialNo);
        } else {
            startReaderSearch();
        }
    }

    /**
     * Discovery can report several lists that overlap, and contains relies on Reader.equals to
     * skip entries already present. For example, batches [A] then [A, B] leave [A, B]. The adapter
     * refresh is posted with runOnUiThread so that it happens on the UI thread.
     */
    private void processNewReaders(List<? extends Reader> readers) {
        Log.d(LOG_APP_NAME, "Processing new readers: " + readers);
        for (int i = 0; i < readers.size(); i++) {
            if (!loadedReaders.contains(readers.get(i))) {
                loadedReaders.add(readers.get(i));
            }
        }
        getActivity().runOnUiThread(() -> readerAdapter.notifyDataSetChanged());
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.disconnect_button) {
            // With no live connection there is nothing to disconnect, so the stored serial is
            // simply forgotten and a new search starts.
            if (Terminal.getInstance().getConnectedReader() == null) {
                SharedPreferencesUtil.deleteString(AppConfig.READER_SERIAL_NUMBER, getActivity());
                startReaderSearch();
            } else {
                disconnectConnectedReaders(new Callback() {
                    @Override
                    public void onSuccess() {
                        SharedPreferencesUtil.deleteString(AppConfig.READER_SERIAL_NUMBER, listView.getContext());
                        if (isAdded()) startReaderSearch();
                    }

                    @Override
                    public void onFailure(TerminalException e) {
                        Log.d(LOG_APP_NAME, "Terminal disconnect failed!", e);
                        // The serial is forgotten even when the disconnect fails, so the next
                        // visit searches for readers instead of showing this one.
                        SharedPreferencesUtil.deleteString(AppConfig.READER_SERIAL_NUMBER, listView.getContext());
                        if (!isAdded()) return;

                        getActivity().runOnUiThread(() -> {
                            // check if this activity is active
                            if (active) {
                                // Prompt the user for an action
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.terminal_disconnect_error_title)
                                        .setMessage(R.string.terminal_disconnect_error_message)
                                        .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                                            // action the user performs
                                            dialog.dismiss();
                                            // After the user acknowledges the error, a search
                                            // starts anyway.
                                            startReaderSearch();
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setCancelable(false)
                                        .show();
                            }
                        });


                    }
                });
            }
        }
    }

    private void disconnectConnectedReaders(Callback callback) {
        readerConnector.disconnectReaders(callback);
    }

    /**
     * The order matters. Clearing and refreshing first removes readers from the last search, the
     * layouts are then switched, the spinner is shown, and only then does discovery start.
     * DiscoverReadersCallback hides the spinner whether discovery succeeds or fails.
     */
    private void startReaderSearch() {
        loadedReaders.clear();
        getActivity().runOnUiThread(() -> readerAdapter.notifyDataSetChanged());
        showReaderSearch();

        showSearchProgressBar();

        readerConnector.discoverReaders(this::processNewReaders, new DiscoverReadersCallback());

    }

    /**
     * Only ends the search. Individual readers arrive through processNewReaders, not through this
     * callback.
     */
    private class DiscoverReadersCallback implements Callback {

        @Override
        public void onSuccess() {
            ReaderConnectFragment.this.hideSearchProgressBar();
            Log.d(LOG_APP_NAME, "Finished discovering readers");
        }

        @Override
        public void onFailure(TerminalException e) {
            ReaderConnectFragment.this.hideSearchProgressBar();
            Log.e(LOG_APP_NAME, "Terminal error!", e);
        }
    }

    private void showConnectedReader(String serialNo) {
        // show screen with selected serial no and a reset button
        getActivity().runOnUiThread(() -> {
            connectedReaderTextView.setText(getString(R.string.reader_already_connected) + ": " + serialNo);
            readerSearchLayout.setVisibility(View.GONE);
            connectedReaderLayout.setVisibility(View.VISIBLE);
        });
    }

    private void showReaderSearch() {
        getActivity().runOnUiThread(() -> {
            connectedReaderLayout.setVisibility(View.GONE);
            readerSearchLayout.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The old serial is removed before connecting, so if this connection fails, findReaders
        // will start a fresh search rather than show the previous reader.
        SharedPreferencesUtil.deleteString(AppConfig.READER_SERIAL_NUMBER, getActivity());

        Reader reader = readerAdapter.getItem(position);

        Toast.makeText(getActivity(), getString(R.string.connecting_to)
                + " " + reader.getSerialNumber(), Toast.LENGTH_LONG).show();
        Log.d(LOG_APP_NAME, "Connecting to reader: " + reader.getSerialNumber());

        // show progressSpinner here
        progressSpinner.show();

        // Both outcomes go through processReaderConnected or processReaderConnectFailed, and each
        // of those hides the spinner shown above.
        readerConnector.connectToReader(reader,
                new ReaderCallback() {
                    @Override
                    public void onSuccess(Reader reader) {
                        processReaderConnected(reader);
                    }

                    @Override
                    public void onFailure(TerminalException e) {
                        processReaderConnectFailed(e);
                    }
                });

    }

    /**
     * The dialog cannot be cancelled. Its OK button first tells MainActivity, then calls
     * findReaders, which now finds the serial just saved and switches to the connected-reader
     * layout.
     */
    private void showSuccessDialog(Reader reader) {
        getActivity().runOnUiThread(() -> {
            // check if this activity is active
            if (active) {
                // Prompt the user for an action
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.reader_connected_title)
                        .setMessage(getString(R.string.reader_connected_message)
                                + " " + reader.getSerialNumber())
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                            // action the user performs
                            ((MainActivity) getActivity()).processReaderConnected();
                            findReaders();
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setCancelable(false)
                        .show();
            }

        });

    }

    /**
     * This dialog can be cancelled, and OK only dismisses it, so the search list stays in place
     * for another attempt. The error text is appended directly after the resource string, with no
     * separator added.
     */
    private void showConnectFailedDialog (TerminalException e) {
        getActivity().runOnUiThread(() -> {
            // check if this activity is active
            if (active) {
                // Prompt the user for an action
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.reader_connect_failed_title)
                        .setMessage(getString(R.string.reader_connect_failed_message)
                                + e.getErrorMessage())
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                            // action the user performs
                            dialog.dismiss();
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }

        });
    }

    private void showSearchProgressBar() {
        getActivity().runOnUiThread(() -> {
            searchProgressBar.setVisibility(View.VISIBLE);
        });
    }

    private void hideSearchProgressBar() {
        // A search cancelled because the screen was left may end after the fragment is detached,
        // when there is no spinner to hide.
        if (!isAdded()) return;
        getActivity().runOnUiThread(() -> {
            searchProgressBar.setVisibility(View.GONE);
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
        // Stops a search still running when the screen leaves view. Its completion callback may
        // then arrive after detach, which hideSearchProgressBar guards against.
        readerConnector.stopActiveReaderDiscovery();
    }
}
