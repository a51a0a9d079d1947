package com.dorvemex.pbscard.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvemex.pbscard.R;

/**
 * Announces the new trip in the "tripId" extra: Charge opens it in MainActivity, Close finishes.
 */
public class ChooseActionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_action);

        String tripId = getIntent().getStringExtra("tripId");

        findViewById(R.id.chargeButton).setOnClickListener(view -> ChooseTripActivity.openTrip(this, tripId));
        findViewById(R.id.closeButton).setOnClickListener(view -> finish());
    }
}
