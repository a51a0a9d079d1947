/*
 * Fetches the vehicle's trips with the stored bearer token when the screen is created and lists
 * them through TripViewAdapter, with the progress bar shown for the call and hidden on either
 * outcome. Tapping a row passes the trip's id to openTrip, which ChooseActionActivity's Charge
 * button also uses, so both routes reach MainActivity the same way. A non-200 reply and a network
 * failure show the same alert and leave the list as it was.
 */
package com.dorvemex.pbscard.activity;

import static com.dorvemex.pbscard.config.AppConfig.LOG_APP_NAME;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvemex.pbscard.R;
import com.dorvemex.pbscard.adapter.TripViewAdapter;
import com.dorvemex.pbscard.model.TripResponse;
import com.dorvemex.pbscard.rest.Api;
import com.dorvemex.pbscard.utils.AlertDialogHelper;
import com.dorvemex.pbscard.utils.ProgressSpinner;
import com.dorvemex.pbscard.utils.Retrofit2Callback;
import com.dorvemex.pbscard.utils.SharedPreferencesUtil;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Lists the vehicle's trips. Choosing one opens it in MainActivity.
 */
public class ChooseTripActivity extends AppCompatActivity {

    private ListView tripListView;
    private TextView emptyListTextView;

    private ProgressSpinner progressSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_trip);

        progressSpinner = new ProgressSpinner(R.id.progress_bar, this);

        tripListView = findViewById(R.id.tripListView);
        emptyListTextView = findViewById(R.id.emptyListTextView);

        // The clicked item is cast straight to TripResponse, so the adapter must hold TripResponse
        // objects. The numeric id is turned into a string, e.g. 102 becomes "102", because the
        // tripId extra is read back as a string.
        tripListView.setOnItemClickListener((parent, view, position, id) -> {
            TripResponse trip = (TripResponse) parent.getItemAtPosition(position);
            openTrip(this, String.valueOf(trip.getId()));
        });

        loadTrips();
    }

    private void loadTrips() {
        progressSpinner.show();
        // When signed out, the token is null and Retrofit leaves the Authorization header out.
        Api.getPbsApi().getTrips(SharedPreferencesUtil.getAppBearerToken(this))
                .enqueue(new Retrofit2Callback<List<TripResponse>>(this) {
                    @Override
                    public void handleResponse(Call<List<TripResponse>> call, Response<List<TripResponse>> response) {
                        progressSpinner.hide();
                        if (response.code() == 200) {
                            List<TripResponse> trips = response.body();
                            tripListView.setAdapter(new TripViewAdapter(ChooseTripActivity.this, R.layout.list_trip_row, trips));
                            // The empty-list message is shown only when the server answered 200
                            // with no trips; a failed load leaves it untouched.
                            emptyListTextView.setVisibility(trips.isEmpty() ? View.VISIBLE : View.GONE);
                        } else {
                            Log.w(LOG_APP_NAME, "Loading trips failed: " + response);
                            AlertDialogHelper.showSimpleAlert(R.string.trips_load_failed_title,
                                    R.string.trips_load_failed_message, "ALERT", ChooseTripActivity.this);
                        }
                    }

                    @Override
                    public void handleFailure(Call<List<TripResponse>> call, Throwable t) {
                        Log.e(LOG_APP_NAME, "Loading trips failed!", t);
                        progressSpinner.hide();
                        AlertDialogHelper.showSimpleAlert(R.string.trips_load_failed_title,
                                R.string.trips_load_failed_message, "ALERT", ChooseTripActivity.this);
                    }
                });
    }

    /**
     * Starts MainActivity for the trip in a new, cleared task, as the trip notification does, and
     * finishes the given activity.
     */
    static void openTrip(Activity activity, String tripId) {
        Intent intent = new Intent(activity, MainActivity.class);
        // Clearing the task removes the screens already in it, including any earlier MainActivity,
        // so a fresh MainActivity starts with this trip.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("tripId", tripId);
        activity.startActivity(intent);
        activity.finish();
    }
}
