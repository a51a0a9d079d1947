/*
 * Runs one card charge for a trip on a Stripe Terminal reader, then collects the customer's
 * signature. onViewCreated reads the Charge argument, restores the paid and signed flags, and
 * calls startCharge. startCharge asks the backend for a payment intent, then the Terminal
 * retrieves it, collects a card and processes it, and the backend is asked to complete the
 * payment. Success shows the signature button; a returned signature starts a six-second countdown
 * that notifies the backend and calls MainActivity.onFinishCharge. Each stage reports a status
 * string through MainActivity, so the fragment must be hosted by a MainActivity.
 */
package com.dorvemex.pbscard.fragment;

import static com.dorvemex.pbscard.config.AppConfig.LOG_APP_NAME;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dorvemex.pbscard.R;
import com.dorvemex.pbscard.activity.MainActivity;
import com.dorvemex.pbscard.activity.SignatureActivity;
import com.dorvemex.pbscard.ext.stripe.ReaderMessage;
import com.dorvemex.pbscard.ext.stripe.ReaderMessageListener;
import com.dorvemex.pbscard.ext.stripe.ReaderMessageType;
import com.dorvemex.pbscard.model.Charge;
import com.dorvemex.pbscard.model.CreatePaymentIntentRequest;
import com.dorvemex.pbscard.model.CreatePaymentIntentResponse;
import com.dorvemex.pbscard.rest.Api;
import com.dorvemex.pbscard.rest.PbsApi;
import com.dorvemex.pbscard.utils.Retrofit2Callback;
import com.dorvemex.pbscard.utils.SharedPreferencesUtil;
import com.dorvemex.pbscard.utils.SystemUtils;
import com.stripe.stripeterminal.Terminal;
import com.stripe.stripeterminal.external.callable.Callback;
import com.stripe.stripeterminal.external.callable.Cancelable;
import com.stripe.stripeterminal.external.callable.PaymentIntentCallback;
import com.stripe.stripeterminal.external.models.ConnectionStatus;
import com.stripe.stripeterminal.external.models.PaymentIntent;
import com.stripe.stripeterminal.external.models.TerminalException;

import retrofit2.Call;
import retrofit2.Response;

public class CardChargeFragment extends Fragment implements View.OnClickListener, ReaderMessageListener {

    private Button cancelButton;
    private Button retryButton;
    private Button signatureButton;
    private TextView instructionsTextView;
    private TextView amountTextView;
    /**
     * Read from the "charge" argument in onViewCreated; its trip id, price, tip and contact fields
     * feed every backend request and the signature screen.
     */
    private Charge charge;
    /**
     * Handle returned by collectPaymentMethod; null until card collection starts, and Cancel only
     * aborts the reader when it exists and is not yet completed.
     */
    private Cancelable cancelablePayment;
    /**
     * Set once the backend confirms capture and saved across recreation; when true, finishing the
     * charge also sends the trip-complete notification.
     */
    private boolean notifyPaymentSuccess = false;
    /**
     * Set when the signature screen returns RESULT_OK and saved across recreation, so startCharge
     * goes straight to the finished state instead of charging again.
     */
    private boolean signatureSet = false;
    /**
     * Guards the finish countdown: Cancel clears it so the timer's later onFinish does not finish
     * the charge a second time.
     */
    private boolean finishCountdownActive = false;
    private ActivityResultLauncher<Intent> signatureActivityLauncher;
    private ActivityResultLauncher<Intent> readerConnectActivityLauncher;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called; that method clears the menu, so no host
        // menu items are offered while a charge runs.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_card_charge, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The arguments must carry a Serializable Charge under "charge"; startCharge dereferences
        // it at once.
        charge = (Charge) getArguments().getSerializable("charge");
        instructionsTextView = getView().findViewById(R.id.instructionsTextView);
        amountTextView = getView().findViewById(R.id.amountTextView);
        signatureButton = getView().findViewById(R.id.signatureButton);
        signatureButton.setOnClickListener(this);
        cancelButton = getView().findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);
        retryButton = getView().findViewById(R.id.retryButton);
        retryButton.setOnClickListener(this);
        // Flags are restored before startCharge runs, so a recreated fragment resumes the paid or
        // signed screen rather than requesting a new payment intent.
        if (savedInstanceState != null) {
            notifyPaymentSuccess = savedInstanceState.getBoolean("paymentSuccess", false);
            signatureSet = savedInstanceState.getBoolean("signatureSet", false);
        }
        // Both launchers are registered here, before the fragment is started, as
        // registerForActivityResult requires.
        registerActivityLaunchers();
        startCharge();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("paymentSuccess", notifyPaymentSuccess);
        outState.putBoolean("signatureSet", signatureSet);
    }

    /**
     * Reports NOT_SIGNED and sends the trip-complete notification without checking the paid flag;
     * clearing the flag first keeps a later finish from sending a second notification.
     */
    public void onAppStop() {
        notifyPaymentSuccess = false;
        updateChargeStatus("NOT_SIGNED");
        notifyPaymentSuccess();
    }

    private void registerActivityLaunchers() {
        // Only RESULT_OK moves to the signed state; any other result leaves the success screen
        // with the signature button still visible.
        signatureActivityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                getActivity().runOnUiThread(CardChargeFragment.this::onSignatureSet);
            }
        });
        // Whatever the result, startCharge runs again and re-checks the flags and the reader
        // connection.
        readerConnectActivityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            startCharge();
        });
    }

    private void startCharge() {
        amountTextView.setText(charge.getHumanChargeAmount());
        // Signed is checked before paid because a signed charge is also paid; only when neither
        // flag is set is a new payment started.
        if (signatureSet) {
            onSignatureSet();
        } else if (notifyPaymentSuccess) {
            onPaymentSuccess();
        } else {
            if (Terminal.getInstance().getConnectionStatus() == ConnectionStatus.CONNECTED) {
                updateChargeStatus("STARTED");
                setInstruction("Initializing payment...");
                // Cancel stays disabled while the intent is created and re-enabled on each failure
                // path, and Retry is hidden until an insufficient-funds error shows it.
                disableCancelButton();
                hideRetryButton();
                // Recreating the view would rerun startCharge and, with both flags false, create
                // another payment intent, so orientation is locked for the duration.
                SystemUtils.lockOrientation(true, getActivity());
                PbsApi pbsApi = Api.getPbsApi();

                // The same trip, price, tip and contact fields are sent again in the completion
                // request, which adds the processed intent's id.
                CreatePaymentIntentRequest createPaymentIntentRequest = new CreatePaymentIntentRequest();
                createPaymentIntentRequest.setTripId(charge.getCurrentRide().getTripId());
                createPaymentIntentRequest.setPrice(charge.getPrice());
                createPaymentIntentRequest.setTip(charge.getTip());
                createPaymentIntentRequest.setPhoneNumber(charge.getCustomerPhone());
                createPaymentIntentRequest.setEmail(charge.getCustomerEmail());
                createPaymentIntentRequest.setIsTipPercent(charge.getIsTipPercent());
                createPaymentIntentRequest.setTipPercent(charge.getTipPercent());

                String bearerToken = SharedPreferencesUtil.getAppBearerToken(getActivity());
                Log.d(LOG_APP_NAME, "Sending CreatePaymentIntent request call: " + createPaymentIntentRequest);
                // UI changes in these callbacks go through helpers that post to the UI thread, so
                // it does not matter which thread the callbacks run on.
                pbsApi.createPaymentIntent(createPaymentIntentRequest, bearerToken).enqueue(new Retrofit2Callback<CreatePaymentIntentResponse>(getActivity()) {
                    @Override
                    public void handleResponse(Call<CreatePaymentIntentResponse> call, Response<CreatePaymentIntentResponse> response) {
                        Log.d(LOG_APP_NAME, "CreatePaymentIntent response: " + call);
                        if (response != null) {
                            // 200 continues to the reader, 208 is treated as an already charged
                            // trip, and any other code is shown as an unknown server response.
                            switch (response.code()) {
                                case 200:
                                    CreatePaymentIntentResponse body = response.body();
                                    Log.d(LOG_APP_NAME, "CreatePaymentIntent response body: " + body);
                                    Log.d(LOG_APP_NAME, "Retriving Payment Intent from Stripe");
                                    // The client secret from the backend is how the Terminal finds
                                    // the intent that the server created.
                                    Terminal.getInstance().retrievePaymentIntent(body.getClientSecret(), new PaymentIntentCallback() {
                                        @Override
                                        public void onSuccess(@NonNull PaymentIntent paymentIntent) {

                                            // The returned Cancelable is kept so the Cancel button
                                            // can abort while the reader waits for a card.
                                            cancelablePayment = Terminal.getInstance().collectPaymentMethod(paymentIntent, new PaymentIntentCallback() {
                                                @Override
                                                public void onSuccess(@NonNull PaymentIntent collectedPaymentIntent) {
                                                    // Once a card is collected, Cancel is disabled again
                                                    // until processing and capture succeed or fail.
                                                    disableCancelButton();
                                                    Log.d(LOG_APP_NAME, "Stripe payment result: " + collectedPaymentIntent);
                                                    Log.d(LOG_APP_NAME, "Calling process payment on Stripe: " + collectedPaymentIntent);
                                                    Terminal.getInstance().processPayment(collectedPaymentIntent, new PaymentIntentCallback() {
                                                        @Override
                                                        public void onSuccess(@NonNull PaymentIntent newPaymentIntent) {

                                                            Log.d(LOG_APP_NAME, "New payment intent received from Stripe: " + newPaymentIntent);

                                                            // Capture goes through the backend's
                                                            // completePayment, not the Terminal, using the id of
                                                            // the processed intent.
                                                            CreatePaymentIntentRequest capturePaymentRequest = new CreatePaymentIntentRequest();
                                                            capturePaymentRequest.setPaymentIntentId(newPaymentIntent.getId());
                                                            capturePaymentRequest.setTripId(charge.getCurrentRide().getTripId());
                                                            capturePaymentRequest.setPrice(charge.getPrice());
                                                            capturePaymentRequest.setTip(charge.getTip());
                                                            capturePaymentRequest.setPhoneNumber(charge.getCustomerPhone());
                                                            capturePaymentRequest.setEmail(charge.getCustomerEmail());
                                                            capturePaymentRequest.setIsTipPercent(charge.getIsTipPercent());
                                                            capturePaymentRequest.setTipPercent(charge.getTipPercent());
                                                            pbsApi.completePayment(capturePaymentRequest, bearerToken).enqueue(new Retrofit2Callback<Void>(getActivity()) {
                                                                @Override
                                                                public void handleResponse(Call<Void> call, Response<Void> response) {
                                                                    Log.d(LOG_APP_NAME, "Received payment response: " + response);
                                                                    // Only HTTP 200 counts as a completed payment. A
                                                                    // null response or any other code leaves the payment
                                                                    // unmarked, shows the failure text and enables Cancel.
                                                                    if (response != null && response.code() == 200) {
                                                                        onPaymentSuccess();
                                                                    } else {
                                                                        enableCancelButton();
                                                                        setInstruction("Payment capture failed!");
                                                                        Log.e(LOG_APP_NAME, "Payment capture failed, response: " + response);
                                                                    }
                                                                }

                                                                @Override
                                                                public void handleFailure(Call<Void> call, Throwable t) {
                                                                    // A network failure during capture goes through
                                                                    // handleTerminalFailure, which either enables Cancel
                                                                    // or prompts about a disconnected reader.
                                                                    Log.e(LOG_APP_NAME, "Payment capture failed!", t);
                                                                    setInstruction("Payment capture failed: " + t.getMessage());
                                                                    handleTerminalFailure();
                                                                }
                                                            });
                                                        }

                                                        @Override
                                                        public void onFailure(TerminalException e) {
                                                            Log.e(LOG_APP_NAME, "Terminal error! ", e);
                                                            setInstruction("Terminal error: " + e.getErrorMessage());
                                                            // Only this exact decline text, compared
                                                            // case-insensitively, shows the Retry button; every
                                                            // other processing error just enables Cancel or
                                                            // prompts about the reader.
                                                            if ("Your card has insufficient funds.".equalsIgnoreCase(e.getErrorMessage())) {
                                                                handleTerminalFailure(true);
                                                            } else {
                                                                handleTerminalFailure();
                                                            }
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onFailure(@NonNull TerminalException e) {
                                                    Log.e(LOG_APP_NAME, "Terminal communication error:", e);
                                                    enableCancelButton();
                                                    setInstruction("Terminal communication error: " + e.getErrorMessage());
                                                    handleTerminalFailure();
                                                }
                                            });
                                            // The driver may cancel while the reader waits for a card.
                                            enableCancelButton();
                                        }

                                        @Override
                                        public void onFailure(@NonNull TerminalException e) {
                                            Log.e(LOG_APP_NAME, "Payment processing error!", e);
                                            setInstruction("Payment processing error: " + e.getErrorMessage());
                                            handleTerminalFailure();
                                        }
                                    });
                                    break;
                                // The trip is not charged again; the driver can only cancel out.
                                case 208:
                                    Log.e(LOG_APP_NAME, "Trip already charged! Response: " + response);
                                    enableCancelButton();
                                    setInstruction("Trip already charged!");
                                    break;
                                default:
                                    Log.e(LOG_APP_NAME, "Server communication error. Unknown response received! Response: " + response);
                                    enableCancelButton();
                                    setInstruction("Server communication error. Unknown response received!");
                                    break;
                            }
                        } else {
                            // A null response from the callback is reported like a failed setup
                            // and leaves Cancel enabled.
                            Log.e(LOG_APP_NAME, "Server communication error. Failed to setup payment! Response: " + response);
                            enableCancelButton();
                            setInstruction("Server communication error. Failed to setup payment!");
                        }
                    }

                    @Override
                    public void handleFailure(Call<CreatePaymentIntentResponse> call, Throwable t) {
                        // Network or parse failure creating the intent; the reader is untouched,
                        // so no disconnect check is made.
                        Log.e(LOG_APP_NAME, "Server communication error!", t);
                        enableCancelButton();
                        setInstruction("Server communication error!");
                    }
                });
            } else {
                // Not connected at start: handleTerminalFailure re-reads the status and shows the
                // reconnect dialog only for NOT_CONNECTED.
                setInstruction("Terminal connection problem!");
                handleTerminalFailure();
            }
        }
    }

    /**
     * Also called by startCharge after recreation, so CHARGED is reported again; Cancel is
     * disabled and relabelled Finish, leaving the signature button as the way forward.
     */
    private void onPaymentSuccess() {
        Log.d(LOG_APP_NAME, "ON PAYMENT SUCCESS!!!");
        notifyPaymentSuccess = true;
        updateChargeStatus("CHARGED");
        setInstruction(getString(R.string.payment_successful));
        getActivity().runOnUiThread(() -> {
            signatureButton.setVisibility(View.VISIBLE);
            disableCancelButton();
            cancelButton.setText(R.string.finish);
        });
    }

    /**
     * Also called by startCharge after recreation, which starts a fresh countdown; Cancel becomes
     * an enabled Finish button so the driver can finish before the timer runs out.
     */
    private void onSignatureSet() {
        signatureSet = true;
        updateChargeStatus("SIGNED");
        enableCancelButton();
        getActivity().runOnUiThread(() -> {
            signatureButton.setVisibility(View.GONE);
            cancelButton.setText(R.string.finish);
            instructionsTextView.setText(R.string.payment_finished);
        });
        startFinishCountdown();
    }

    private void startFinishCountdown() {
        finishCountdownActive = true;
        // Ticks every second over six seconds; the label shows whole seconds left by integer
        // division, e.g. 4980 ms left shows "(4)", and onFinish runs when time is up.
        new CountDownTimer(6000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (finishCountdownActive) {
                    getActivity().runOnUiThread(() -> {
                        cancelButton.setText(getString(R.string.finish) + "(" + (millisUntilFinished / 1000) + ")");
                    });
                }
            }

            @Override
            public void onFinish() {
                // Finishes only if Cancel has not already done so; the flag is then cleared either
                // way.
                if (finishCountdownActive) {
                    notifyPaymentSuccessAndFinishCharge();
                }
                finishCountdownActive = false;
            }
        }.start();
    }

    /**
     * Posted to the UI thread because it is called from network and Terminal callbacks.
     */
    private void setInstruction(String instruction) {
        getActivity().runOnUiThread(() -> {
            instructionsTextView.setText(instruction);
        });
    }

    /**
     * Resource-id overload with the same UI-thread posting as the String version.
     */
    private void setInstruction(int instructionResource) {
        getActivity().runOnUiThread(() -> {
            instructionsTextView.setText(instructionResource);
        });
    }

    private void handleTerminalFailure() {
        handleTerminalFailure(false);
    }

    /**
     * If the reader is NOT_CONNECTED, a non-cancelable dialog offers to hand the trip id to
     * MainActivity.processReaderDisconnectedOnCharge; No just dismisses. Any other status enables
     * Cancel and optionally shows Retry.
     */
    private void handleTerminalFailure(boolean showRetryButton) {
        if (Terminal.getInstance().getConnectionStatus() == ConnectionStatus.NOT_CONNECTED) {
            getActivity().runOnUiThread(() -> {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.terminal_disconnected_title)
                        .setMessage(R.string.terminal_disconnected_message)
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                            ((MainActivity) getActivity()).processReaderDisconnectedOnCharge(Long.toString(charge.getCurrentRide().getTripId()));
                        })
                        .setNegativeButton(android.R.string.no, (dialog, which) -> {
                            dialog.dismiss();
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .show();
            });
        } else {
            enableCancelButton();
            if (showRetryButton) {
                showRetryButton();
            }
        }
    }

    /**
     * Forwards each stage's status string to the host; fails if the host is not a MainActivity.
     */
    private void updateChargeStatus(String status) {
        ((MainActivity) getActivity()).updateChargeStatus(status);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // NOT_SIGNED is reported before launching, so it stays the status unless the signature
        // screen returns RESULT_OK and onSignatureSet reports SIGNED.
        if (id == R.id.signatureButton) {
            Intent intent = new Intent(getActivity(), SignatureActivity.class);
            intent.putExtra("tripId", charge.getCurrentRide().getTripId());
            updateChargeStatus("NOT_SIGNED");
            signatureActivityLauncher.launch(intent);
        } else if (id == R.id.cancelButton) {
            // With nothing to cancel the charge finishes at once; while the reader waits for a
            // card, it is cancelled and the back stack is popped whether that cancel succeeds or
            // fails.
            if (cancelablePayment == null || cancelablePayment.isCompleted()) {
                //ok to continue
            } else {
                cancelablePayment.cancel(new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d(LOG_APP_NAME, "Payment cancel successful!");
                        getActivity().getSupportFragmentManager().popBackStack();
                    }

                    @Override
                    public void onFailure(@NonNull TerminalException e) {
                        Log.e(LOG_APP_NAME, "Payment cancel failed!", e);
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                });
            }
            // Runs right after the cancel request without waiting for its callback, stopping any
            // countdown and finishing the charge, with notification only if paid.
            finishCountdownActive = false;
            notifyPaymentSuccessAndFinishCharge();
        } else if (id == R.id.retryButton) {
            // Retry leaves this screen by popping the back stack rather than restarting the charge
            // here.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * The trip-complete call depends on the paid flag, but MainActivity.onFinishCharge is always
     * called.
     */
    private void notifyPaymentSuccessAndFinishCharge() {
        if (notifyPaymentSuccess) {
            notifyPaymentSuccess();
        }
        ((MainActivity) getActivity()).onFinishCharge();
    }

    /**
     * The trip id is sent as a string; success and failure are only logged, with no retry.
     */
    private void notifyPaymentSuccess() {
        String bearerToken = SharedPreferencesUtil.getAppBearerToken(getActivity());
        Api.getPbsApi().notifyTripComplete(Long.toString(charge.getCurrentRide().getTripId()), bearerToken).enqueue(new Retrofit2Callback<Void>(getActivity()) {
            @Override
            public void handleResponse(Call<Void> call, Response<Void> response) {
                Log.d(LOG_APP_NAME, "Notify trip complete SUCCESS");
            }

            @Override
            public void handleFailure(Call<Void> call, Throwable t) {
                Log.d(LOG_APP_NAME, "Notify trip complete FAIL", t);
            }
        });
    }

    /**
     * These helpers post button changes to the UI thread because they are called from background
     * callbacks.
     */
    private void enableCancelButton() {
        getActivity().runOnUiThread(() -> {
            cancelButton.setEnabled(true);
        });
    }

    private void showRetryButton() {
        getActivity().runOnUiThread(() -> {
            retryButton.setVisibility(View.VISIBLE);
        });
    }

    private void disableCancelButton() {
        getActivity().runOnUiThread(() -> {
            cancelButton.setEnabled(false);
        });
    }

    /**
     * INVISIBLE hides Retry but keeps its space in the layout.
     */
    private void hideRetryButton() {
        getActivity().runOnUiThread(() -> {
            retryButton.setVisibility(View.INVISIBLE);
        });
    }

    @Override
    public void onMessageReceived(ReaderMessage readerMessage) {
        // Only charge-type reader messages are shown, and only while this fragment is visible, so
        // prompts such as inserting a card replace the current instruction text.
        if (ReaderMessageType.CHARGE_MESSAGE.equals(readerMessage.getType())) {
            if (this.isVisible()) {
                setInstruction(readerMessage.getText());
            }
        }
    }
}
