/*
 * Shows the ride being paid for and collects an optional tip, email and phone, then hands a Charge
 * to the card charge screen. On view creation it binds the views, routes the pay button and tip
 * radio group to itself, and observes the ride from CurrentRideViewModel. Each ride it receives is
 * stored in currentRideResponse and rendered by populateRideUI. Picking a tip option runs
 * calculateTip, which fills tipEditText and records the percent state that onPay later copies into
 * the Charge. onPay reads currentRideResponse, so it expects a ride to have been loaded first.
 */
package com.dorvemex.pbscard.fragment;

import static com.dorvemex.pbscard.config.AppConfig.LOG_APP_NAME;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;
import com.dorvemex.pbscard.R;
import com.dorvemex.pbscard.activity.MainActivity;
import com.dorvemex.pbscard.model.Charge;
import com.dorvemex.pbscard.model.CurrentRideResponse;
import com.dorvemex.pbscard.utils.ProgressSpinner;
import com.dorvemex.pbscard.utils.StringUtils;
import com.dorvemex.pbscard.viewmodel.CurrentRideViewModel;
import com.squareup.picasso.Picasso;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The fragment is its own click, radio-change and Retrofit listener; onResponse and onFailure lead
 * to the same ride or no-ride panels as the ViewModel path.
 */
public class CurrentRideFragment extends Fragment implements View.OnClickListener, Callback<CurrentRideResponse>, RadioGroup.OnCheckedChangeListener {

    private LinearLayout currentRideContainer;
    private ConstraintLayout noRideContainer;
    private ImageView logoImageView;
    private TextView totalTextView;
    private TextView tipCurrencyTextView;
    private TextView totalCurrencyTextView;
    private EditText tipEditText;
    private Button payButton;
    private ProgressSpinner progressSpinner;
    private CurrentRideResponse currentRideResponse;
    private LinearLayout rideInfoLayout;
    private TextInputLayout customerEmailEditText;
    private TextInputLayout customerPhoneEditText;
    private CountryCodePicker ccp;

    private LinearLayout customerNameLayout;
    private LinearLayout destinationLayout;
    private TextView customerNameTextView;
    private TextView destinationTextView;
    private RadioGroup tipRadioGroup;
    private LinearLayout layoutTipValueContainer;

    private boolean tripIdPreset = false;

    /**
     * Percent state of the chosen preset, set as a side effect of calculateTip and copied into the
     * Charge by onPay; choosing the own-tip option resets it to false and 0.
     */
    private boolean isChargeTipPercent = false;
    private Integer chargeTipPercent = 0;

    // Tags assigned to the preset tip radio buttons
    private static final String TIP_IDX_1 = "1";
    private static final String TIP_IDX_2 = "2";
    private static final String TIP_IDX_3 = "3";

    /**
     * Fixed tip amounts, in the ride's currency, for presets 1 to 3 when the ride tips by amount;
     * showTipAsAmount labels the buttons with the same 1, 2 and 3.
     */
    private static final Integer TIP_AMT_1 = 1;
    private static final Integer TIP_AMT_2 = 2;
    private static final Integer TIP_AMT_3 = 3;

    /**
     * Percent rates for presets 1 to 3; showTipAsPercent writes matching 10%, 15% and 20% labels
     * as literals, so a change here needs the same change there.
     */
    private static final Integer TIP_PER_1 = 10;
    private static final Integer TIP_PER_2 = 15;
    private static final Integer TIP_PER_3 = 20;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes the items already added to the menu, so this screen shows no options menu
        // entries.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {

        return inflater.inflate(R.layout.activity_current_ride_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Stays null when there are no arguments or no tripId; it is passed to the ViewModel as it
        // is.
        String tripId = null;
        if (getArguments() != null) {
            tripId = getArguments().getString("tripId");
        }

        Log.d(LOG_APP_NAME, "CR - Trip id: " + tripId);

        progressSpinner = new ProgressSpinner(R.id.progress_bar, getActivity());
        currentRideContainer = getView().findViewById(R.id.currentRideContainer);
        layoutTipValueContainer = getView().findViewById(R.id.layoutTipValueContainer);
        noRideContainer = getView().findViewById(R.id.noRideContainer);
        logoImageView = getView().findViewById(R.id.logoImageView);
        tipCurrencyTextView = getView().findViewById(R.id.tipCurrencyTextView);
        totalCurrencyTextView = getView().findViewById(R.id.totalCurrencyTextView);
        tipEditText = getView().findViewById(R.id.tipEditText);
        totalTextView = getView().findViewById(R.id.totalTextView);
        payButton = getView().findViewById(R.id.payButton);
        payButton.setOnClickListener(this);
        rideInfoLayout = getView().findViewById(R.id.rideInfoLayout);
        customerEmailEditText = getView().findViewById(R.id.customerEmail);
        customerPhoneEditText = getView().findViewById(R.id.customerPhone);
        ccp = getView().findViewById(R.id.ccp);
        // Links the picker to the phone field, so isValidFullNumber and getFullNumberWithPlus
        // combine the chosen country code with the typed digits.
        ccp.registerCarrierNumberEditText(customerPhoneEditText.getEditText());
        customerNameLayout = getView().findViewById(R.id.customerNameLayout);
        destinationLayout = getView().findViewById(R.id.destinationLayout);
        customerNameTextView = getView().findViewById(R.id.customerNameTextView);
        destinationTextView = getView().findViewById(R.id.destinationTextView);
        tipRadioGroup = getView().findViewById(R.id.tip_radio_group);
        tipRadioGroup.setOnCheckedChangeListener(this);


        // Runs last because the observer's populateRideUI touches every view bound above.
        fetchCurrentTrip(tripId);
    }

    /**
     * Builds a Charge from the loaded ride and the form and opens the CARD_CHARGE screen with it
     * in the bundle under "charge"; if validation fails nothing opens and the errors stay on the
     * fields.
     */
    private void onPay() {
        if (validateFields()) {
            Charge charge = new Charge();
            charge.setCurrentRide(currentRideResponse);
            // The tip is whatever the field holds, either the formatted preset or a typed value;
            // an own tip left empty is no tip.
            charge.setTip(tipEditText.length() > 0 ? Double.parseDouble(tipEditText.getText().toString()) : 0);
            // The charged price is the estimated price shown in totalTextView, not the amount that
            // percent tips are based on.
            charge.setPrice(currentRideResponse.getPriceEstimated());
            charge.setCurrencySymbol(currentRideResponse.getCurrencySymbol());
            charge.setCustomerEmail(customerEmailEditText.getEditText().getText().toString());
            charge.setCustomerPhone(ccp.getFullNumberWithPlus());
            charge.setIsTipPercent(isChargeTipPercent);
            charge.setTipPercent(chargeTipPercent);

            Log.d(LOG_APP_NAME, "Charge: " + charge);

            Bundle bundle = new Bundle();
            bundle.putSerializable("charge", charge);

            ((MainActivity) this.getActivity()).showFragment(FragmentType.CARD_CHARGE, bundle, true, true);
        }
    }

    /**
     * Email and phone are optional: each is flagged only when it is non-empty and malformed. Both
     * checks always run, so both fields can show an error at once.
     */
    private boolean validateFields() {
        boolean result = true;

        if (customerEmailEditText.getEditText().getText() != null && customerEmailEditText.getEditText().getText().length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(customerEmailEditText.getEditText().getText()).matches()) {
            customerEmailEditText.setError(getString(R.string.email_invalid));
            result = false;
        }

        if ((customerPhoneEditText.getEditText().getText() != null && customerPhoneEditText.getEditText().getText().length() > 0 && !ccp.isValidFullNumber())) {
            customerPhoneEditText.setError(getString(R.string.phone_invalid));
            result = false;
        }
        return result;
    }

    /**
     * The spinner is shown here and hidden by populateRideUI once the LiveData emits.
     */
    private void fetchCurrentTrip(String tripId) {
        progressSpinner.show();

        CurrentRideViewModel currentRideViewModel = new ViewModelProvider(this).get(CurrentRideViewModel.class);
        // Observing with the view lifecycle owner means the callback only runs while the view
        // exists; each new emission replaces the stored ride and renders it again.
        currentRideViewModel.getCurrentRideResponse(tripId).observe(getViewLifecycleOwner(), currentRideResponse -> {
                    CurrentRideFragment.this.currentRideResponse = currentRideResponse;
                    populateRideUI();
                }
                
        );
    }

    /**
     * Clearing the text means an untouched own-tip field counts as no tip in onPay.
     */
    private void showTipInput() {
        layoutTipValueContainer.setVisibility(View.VISIBLE);
        tipEditText.requestFocus();
        tipEditText.setText("");
        InputMethodManager imm = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(tipEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideTipInput() {
        layoutTipValueContainer.setVisibility(View.GONE);
    }

    /**
     * Relabels the preset buttons and sets their tags to "1" to "3" by position, so calculateTip
     * maps the first three children to TIP_PER_1 to TIP_PER_3.
     */
    private void showTipAsPercent() {
        // The last child is the free-input option and keeps its own label
        for (int i = 0; i < tipRadioGroup.getChildCount() - 1; i++) {
            RadioButton radioButton = (RadioButton) tipRadioGroup.getChildAt(i);
            radioButton.setTag(Integer.toString(i + 1));
            switch (i + 1) {
                case 1:
                    radioButton.setText("10%");
                    break;
                case 2:
                    radioButton.setText("15%");
                    break;
                case 3:
                    radioButton.setText("20%");
                    break;
            }
        }
    }

    private void showTipAsAmount(CurrentRideResponse currentRideResponse) {
        for (int i = 0; i < tipRadioGroup.getChildCount() - 1; i++) {
            RadioButton radioButton = (RadioButton) tipRadioGroup.getChildAt(i);
            radioButton.setTag(Integer.toString(i + 1));
            // With currency symbol S the labels read S1, S2 and S3, matching TIP_AMT_1 to
            // TIP_AMT_3.
            radioButton.setText(currentRideResponse.getCurrencySymbol() + (i + 1));
        }
    }

    /**
     * The input row is hidden first, so moving from the own-tip option back to a preset closes it.
     * A positive tip is written with Locale.US so its decimal point is one that Double.parseDouble
     * in onPay can read. A zero result, from a tag other than 1 to 3 or from a percent of a zero
     * amount, opens the free input instead.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        RadioButton radioButton = group.findViewById(checkedId);
        hideTipInput();
        double tipAmount = calculateTip((String) radioButton.getTag());
        if (tipAmount > 0) {
            tipEditText.setText(String.format(Locale.US, "%.2f", tipAmount));
        } else {
            showTipInput();
        }
    }

    /**
     * Returns the tip for a preset tag and, as a side effect, records whether it is a percent tip
     * and at which rate. In percent mode the rate applies to the ride amount: amount "40" with tag
     * "2" gives 40 × 0.15 = 6.0, and in amount mode tag "2" gives 2.0. Any other tag returns 0 and
     * clears the percent state.
     */
    private double calculateTip(String tag) {
        boolean isTipPercent = isTipPercent();
        Double result = 0.0;
        switch (tag) {
            case TIP_IDX_1:
                if (isTipPercent) {
                    isChargeTipPercent = true;
                    chargeTipPercent = TIP_PER_1;
                    // getAmount returns a string, which must parse as a number for percent tips to
                    // work.
                    result = Double.parseDouble(currentRideResponse.getAmount()) * ((double) TIP_PER_1 / 100);
                } else {
                    isChargeTipPercent = false;
                    chargeTipPercent = 0;
                    result = (double) TIP_AMT_1;
                }
                break;
            case TIP_IDX_2:
                if (isTipPercent) {
                    isChargeTipPercent = true;
                    chargeTipPercent = TIP_PER_2;
                    result = Double.parseDouble(currentRideResponse.getAmount()) * ((double) TIP_PER_2 / 100);
                } else {
                    isChargeTipPercent = false;
                    chargeTipPercent = 0;
                    result = (double) TIP_AMT_2;
                }
                break;
            case TIP_IDX_3:
                if (isTipPercent) {
                    isChargeTipPercent = true;
                    chargeTipPercent = TIP_PER_3;
                    result = Double.parseDouble(currentRideResponse.getAmount()) * ((double) TIP_PER_3 / 100);
                } else {
                    isChargeTipPercent = false;
                    chargeTipPercent = 0;
                    result = (double) TIP_AMT_3;
                }
                break;
            default:
                isChargeTipPercent = false;
                chargeTipPercent = 0;
        }

        return result;
    }

    /**
     * Tip type "0" selects percent presets; any other value, null included, selects amount
     * presets.
     */
    private boolean isTipPercent() {
        return "0".equalsIgnoreCase(currentRideResponse.getTipType());
    }

    /**
     * A null ride shows the no-ride panel instead; in both cases the spinner is hidden at the end.
     */
    private void populateRideUI() {
        if (currentRideResponse != null) {
            tipCurrencyTextView.setText(currentRideResponse.getCurrencySymbol());
            totalCurrencyTextView.setText(currentRideResponse.getCurrencySymbol());
            // Prefills the tip field with the ride's own tip until a preset is chosen.
            tipEditText.setText(currentRideResponse.getTip().toString());
            // Two decimals, so an estimate of 12.5 shows as 12.50.
            totalTextView.setText(String.format("%.2f", currentRideResponse.getPriceEstimated()));
            Picasso.get()
                    .load(currentRideResponse.getLogoUrl())
                    .placeholder(R.drawable.ic_credit_card)
                    .into(logoImageView);
            // The info block appears when a destination or a customer name is present, and within
            // it only the rows that have a value are shown.
            if (!StringUtils.isEmptyOrNull(currentRideResponse.getDestination()) || !StringUtils.isEmptyOrNull(currentRideResponse.getCustomerName())) {
                if (!StringUtils.isEmptyOrNull(currentRideResponse.getDestination())) {
                    destinationTextView.setText(currentRideResponse.getDestination());
                    destinationLayout.setVisibility(View.VISIBLE);
                }
                if (!StringUtils.isEmptyOrNull(currentRideResponse.getCustomerName())) {
                    customerNameTextView.setText(currentRideResponse.getCustomerName());
                    customerNameLayout.setVisibility(View.VISIBLE);
                }
                rideInfoLayout.setVisibility(View.VISIBLE);
            }
            // Sets the preset labels and tags by the ride's tip type; the tags must be in place
            // before a preset is picked so calculateTip can read them.
            if (isTipPercent()) {
                showTipAsPercent();
            } else {
                showTipAsAmount(currentRideResponse);
            }
            currentRideContainer.setVisibility(View.VISIBLE);
        } else {
            noRideContainer.setVisibility(View.VISIBLE);
        }
        progressSpinner.hide();
    }


    /**
     * A 200 response stores its body and renders it, and any other status shows the no-ride panel.
     * A 200 with a null body also ends on the no-ride panel, through populateRideUI.
     */
    @Override
    public void onResponse(Call<CurrentRideResponse> call, Response<CurrentRideResponse> response) {
        Log.d(LOG_APP_NAME, "Received current trip response: " + response);
        if (response != null && response.code() == 200) {
            Log.d(LOG_APP_NAME, "Current trip: " + response.body());
            this.currentRideResponse = response.body();
            populateRideUI();
        } else {
            noRideContainer.setVisibility(View.VISIBLE);
        }
        progressSpinner.hide();
    }

    /**
     * Failures to fetch the ride are logged, announced in a toast, and end on the no-ride panel.
     */
    @Override
    public void onFailure(Call<CurrentRideResponse> call, Throwable t) {
        Log.d(LOG_APP_NAME, "Error fetching current ride!", t);
        Toast.makeText(getActivity(), "Error fetching current ride!", Toast.LENGTH_LONG).show();
        noRideContainer.setVisibility(View.VISIBLE);
        progressSpinner.hide();
    }

    /**
     * Only the pay button has an action; other ids are logged as errors, and every click is logged
     * afterwards.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.payButton:
                onPay();
                break;
            default:
                Log.e(LOG_APP_NAME, "No on click action defined for view id: " + view.getId());
        }
        Log.d(LOG_APP_NAME, "Clicked view: " + view.getId());
    }
}
