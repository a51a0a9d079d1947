/*
 * Declares the server's endpoints as Retrofit calls, with JSON bodies mapped by the Jackson
 * converter set up in Api and paths relative to the configured server URL. Only checkVersion and
 * login carry no token, so they can run before a login is stored. Every other call takes the
 * header from SharedPreferencesUtil.getAppBearerToken. Calls typed Void have no body to read, so
 * callers go by the status code alone.
 */
package com.dorvemex.pbscard.rest;

import com.dorvemex.pbscard.model.CheckVersionResponse;
import com.dorvemex.pbscard.model.CreatePaymentIntentRequest;
import com.dorvemex.pbscard.model.CreatePaymentIntentResponse;
import com.dorvemex.pbscard.model.CurrentRideRequest;
import com.dorvemex.pbscard.model.CurrentRideResponse;
import com.dorvemex.pbscard.model.LoginRequest;
import com.dorvemex.pbscard.model.LoginResponse;
import com.dorvemex.pbscard.model.RegisterNotificationsRequest;
import com.dorvemex.pbscard.model.TokenResponse;
import com.dorvemex.pbscard.model.TripResponse;
import com.dorvemex.pbscard.model.UploadSignatureRequest;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The PBS server's API. Each token parameter is the app's bearer token, sent as the Authorization header.
 */
public interface PbsApi {

    @GET("version")
    Call<CheckVersionResponse> checkVersion();

    @POST("login")
    Call<LoginResponse> login(@Body LoginRequest loginRequest);

    @POST("logout")
    Call<Void> logout(@Header("Authorization") String token);

    @GET("stripe/token")
    Call<TokenResponse> getStripeToken(@Header("Authorization") String token);

    @POST("notifications/register")
    Call<Void> registerNotifications(@Body RegisterNotificationsRequest request, @Header("Authorization") String token);

    @POST("notifications/test")
    Call<Void> testNotifications(@Header("Authorization") String token);

    /**
     * The trip id travels in the request body; CurrentRideViewModel passes null there to ask for
     * the vehicle's current ride.
     */
    @POST("rides/current")
    Call<CurrentRideResponse> getCurrentRide(@Body CurrentRideRequest request, @Header("Authorization") String token);

    @GET("trips")
    Call<List<TripResponse>> getTrips(@Header("Authorization") String token);

    @POST("payments/intent")
    Call<CreatePaymentIntentResponse> createPaymentIntent(@Body CreatePaymentIntentRequest request, @Header("Authorization") String token);

    /**
     * Takes the same request type as createPaymentIntent.
     */
    @POST("payments/complete")
    Call<Void> completePayment(@Body CreatePaymentIntentRequest request, @Header("Authorization") String token);

    /**
     * The trip id is substituted into the path, e.g. "102" gives trips/102/complete.
     */
    @POST("trips/{tripId}/complete")
    Call<Void> notifyTripComplete(@Path("tripId") String tripId, @Header("Authorization") String token);

    @POST("signatures")
    Call<Void> uploadSignature(@Body UploadSignatureRequest request, @Header("Authorization") String token);
}
