/*
 * Reads the LoginResponse saved at sign-in from the private preferences once, in onCreate, and
 * fills a fixed layout from it. Nothing is fetched from the server apart from the logo image,
 * which Picasso loads asynchronously.
 */
package com.dorvemex.pbscard.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvemex.pbscard.R;
import com.dorvemex.pbscard.model.LoginResponse;
import com.dorvemex.pbscard.utils.SharedPreferencesUtil;
import com.dorvemex.pbscard.utils.StringUtils;
import com.squareup.picasso.Picasso;

/**
 * Shows the fleet of the stored login: logo, name, address, phone and the vehicle.
 */
public class AboutFleetActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_fleet);

        LoginResponse loginResponse = SharedPreferencesUtil.loadLoginResponse(this);

        ImageView logoImageView = findViewById(R.id.logoImageView);
        // Picasso shows the card icon while the logo loads.
        Picasso.get().load(loginResponse.getLogoUrl()).placeholder(R.drawable.ic_credit_card).into(logoImageView);

        // A null or empty title falls back to the site name; any other title, even one made only
        // of spaces, is shown as it is.
        String fleetName = StringUtils.isEmptyOrNull(loginResponse.getTitle()) ? loginResponse.getSiteName() : loginResponse.getTitle();
        ((TextView) findViewById(R.id.fleetNameTextView)).setText(fleetName);
        ((TextView) findViewById(R.id.addressTextView)).setText(loginResponse.getAddress());
        ((TextView) findViewById(R.id.phoneTextView)).setText(getString(R.string.about_fleet_phone, loginResponse.getPhone()));
        ((TextView) findViewById(R.id.vehicleRefTextView)).setText(getString(R.string.about_fleet_vehicle, loginResponse.getVehicleRef()));
    }
}
