/*
 * Each call to getCurrentRideResponse starts its own request and returns a new LiveData, so
 * nothing is cached between calls and the view model keeps no state of its own. The request uses
 * the stored bearer token and the Application context.
 */
package com.dorvemex.pbscard.viewmodel;

import static com.dorvemex.pbscard.config.AppConfig.LOG_APP_NAME;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dorvemex.pbscard.model.CurrentRideRequest;
import com.dorvemex.pbscard.model.CurrentRideResponse;
import com.dorvemex.pbscard.rest.Api;
import com.dorvemex.pbscard.utils.Retrofit2Callback;
import com.dorvemex.pbscard.utils.SharedPreferencesUtil;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Fetches the ride for a trip id (null: the vehicle's current ride). The LiveData receives null
 * when there is no ride or the call fails.
 */
public class CurrentRideViewModel extends AndroidViewModel {

    public CurrentRideViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<CurrentRideResponse> getCurrentRideResponse(String tripId) {
        MutableLiveData<CurrentRideResponse> currentRideResponse = new MutableLiveData<>();
        // A null tripId is still wrapped in a CurrentRideRequest, so the server receives a request
        // body in both cases.
        Api.getPbsApi().getCurrentRide(new CurrentRideRequest(tripId), SharedPreferencesUtil.getAppBearerToken(getApplication()))
                .enqueue(new Retrofit2Callback<CurrentRideResponse>(getApplication()) {
                    @Override
                    public void handleResponse(Call<CurrentRideResponse> call, Response<CurrentRideResponse> response) {
                        Log.d(LOG_APP_NAME, "Current ride response: " + response);
                        // This runs on the main thread, which Api's callback executor provides, so
                        // setValue is allowed here. Any status other than 200, e.g. 404, yields
                        // null exactly like a failure.
                        currentRideResponse.setValue(response.code() == 200 ? response.body() : null);
                    }

                    @Override
                    public void handleFailure(Call<CurrentRideResponse> call, Throwable t) {
                        Log.d(LOG_APP_NAME, "Error fetching current ride!", t);
                        currentRideResponse.setValue(null);
                    }
                });
        // Returned before the reply arrives; observers get the single value later.
        return currentRideResponse;
    }
}
