package com.dorvemex.pbscard.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvemex.pbscard.R;

/**
 * The login screen, telling the driver to sign in again so that the stored login gets the
 * fields this version needs. The new LoginResponse replaces the stored one.
 */
public class CompatibilityActivity extends LoginActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView loginReasonTextView = findViewById(R.id.loginReasonTextView);
        loginReasonTextView.setText(R.string.compatibility_message);
        loginReasonTextView.setVisibility(View.VISIBLE);
    }
}
