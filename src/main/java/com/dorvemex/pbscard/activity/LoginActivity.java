/*
 * Checks that the three fields are filled and sends them as a login request, together with the app
 * version and the device's maker and model. On a 200 reply it stores the response through
 * SharedPreferencesUtil before finishing. Any other status, or a network failure, keeps the screen
 * open with an alert so the driver can correct the input and try again. CompatibilityActivity
 * reuses this whole flow and only adds a reason text.
 */
package com.dorvemex.pbscard.activity;

import static com.dorvemex.pbscard.config.AppConfig.LOG_APP_NAME;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvemex.pbscard.R;
import com.dorvemex.pbscard.config.AppConfig;
import com.dorvemex.pbscard.model.LoginRequest;
import com.dorvemex.pbscard.model.LoginResponse;
import com.dorvemex.pbscard.rest.Api;
import com.dorvemex.pbscard.utils.AlertDialogHelper;
import com.dorvemex.pbscard.utils.ProgressSpinner;
import com.dorvemex.pbscard.utils.Retrofit2Callback;
import com.dorvemex.pbscard.utils.SharedPreferencesUtil;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Signs the driver in and saves the LoginResponse. It returns RESULT_OK on success; leaving it
 * gives the default RESULT_CANCELED.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText siteIdEditText, vehicleRefEditText, passwordEditText;

    private ProgressSpinner progressSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        progressSpinner = new ProgressSpinner(R.id.progress_bar, this);

        siteIdEditText = findViewById(R.id.siteIdEditText);
        vehicleRefEditText = findViewById(R.id.vehicleRefEditText);
        passwordEditText = findViewById(R.id.passwordEditText);

        findViewById(R.id.loginButton).setOnClickListener(view -> login());
    }

    private void login() {
        // Single | so that every empty field gets its error.
        if (isEmpty(siteIdEditText) | isEmpty(vehicleRefEditText) | isEmpty(passwordEditText)) {
            return;
        }

        // The values are sent exactly as typed, without trimming, so a field holding only spaces
        // passes the check and is sent.
        LoginRequest loginRequest = new LoginRequest(siteIdEditText.getText().toString(),
                vehicleRefEditText.getText().toString(), passwordEditText.getText().toString(),
                AppConfig.APP_VERSION, Build.MANUFACTURER + " " + Build.MODEL);

        // The spinner covers the call, and both handlers hide it before doing anything else.
        progressSpinner.show();
        Api.getPbsApi().login(loginRequest).enqueue(new Retrofit2Callback<LoginResponse>(this) {
            @Override
            public void handleResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                progressSpinner.hide();
                if (response.code() == 200) {
                    // Replaces any stored login.
                    SharedPreferencesUtil.saveLoginResponse(response.body(), LoginActivity.this);
                    // RESULT_OK tells the opening screen that a login is now stored; finish then
                    // returns to it.
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    // A reply such as 401 arrives here rather than in handleFailure, because
                    // Retrofit calls onResponse for every HTTP status.
                    Log.w(LOG_APP_NAME, "Login refused: " + response);
                    AlertDialogHelper.showSimpleAlert(R.string.login_refused_title,
                            R.string.login_refused_message, "ALERT", LoginActivity.this);
                }
            }

            @Override
            public void handleFailure(Call<LoginResponse> call, Throwable t) {
                // Reached only when the call got no HTTP reply at all, e.g. with no network. It
                // uses its own title and message, separate from a refusal.
                Log.e(LOG_APP_NAME, "Login failed!", t);
                progressSpinner.hide();
                AlertDialogHelper.showSimpleAlert(R.string.login_error_title,
                        R.string.login_error_message, "ALERT", LoginActivity.this);
            }
        });
    }

    /**
     * Returns false for any text, even spaces, and leaves the error as it is. An empty field gets
     * the required-field error and returns true.
     */
    private boolean isEmpty(EditText editText) {
        if (editText.getText().length() > 0) {
            return false;
        }
        editText.setError(getString(R.string.login_field_required));
        return true;
    }
}
