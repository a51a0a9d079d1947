/*
 * Supplies Stripe Terminal with connection tokens by asking the app's backend for one. Each
 * request is authorised with the bearer token kept in shared preferences. The answer goes to the
 * SDK's callback as either a token string or a ConnectionTokenException.
 */
package com.dorvemex.pbscard.ext.stripe;

import static com.dorvemex.pbscard.config.AppConfig.LOG_APP_NAME;

import android.content.Context;
import android.util.Log;

import com.dorvemex.pbscard.model.TokenResponse;
import com.dorvemex.pbscard.rest.Api;
import com.dorvemex.pbscard.utils.Retrofit2Callback;
import com.dorvemex.pbscard.utils.SharedPreferencesUtil;
import com.stripe.stripeterminal.external.callable.ConnectionTokenCallback;
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider;
import com.stripe.stripeterminal.external.models.ConnectionTokenException;

import retrofit2.Call;
import retrofit2.Response;

public class TokenProvider implements ConnectionTokenProvider {
    /**
     * Needed to read the bearer token and to construct the Retrofit2Callback.
     */
    private final Context context;

    /**
     * Creates a connection token provider for a given context
     */
    public TokenProvider(Context context) {
        this.context = context;
    }

    /**
     * The terminal calls this whenever it needs a connection token, and each branch below answers
     * it with one onSuccess or onFailure call.
     */
    @Override
    public void fetchConnectionToken(final ConnectionTokenCallback callback) {
        try {
            // Fetch a Stripe connection token from the server using the app bearer token
            Api.getPbsApi()
                    .getStripeToken(getAppToken())
                    .enqueue(new Retrofit2Callback<TokenResponse>(context) {
                        @Override
                        public void handleResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
                            Log.d("LOGIN", "Token response: " + response);
                            // Success requires status 200, a body and a non-null token, so a 200
                            // with an empty body still fails.
                            if (response != null && response.code() == 200 && response.body() != null && response.body().getToken() != null) {
                                Log.d(LOG_APP_NAME, "Token received");
                                callback.onSuccess(response.body().getToken());
                            } else {
                                Log.w(LOG_APP_NAME, "Received invalid token response: " + response);
                                callback.onFailure(new ConnectionTokenException("Received invalid token response!"));
                            }
                        }

                        @Override
                        public void handleFailure(Call<TokenResponse> call, Throwable t) {
                            Log.d(LOG_APP_NAME, "Fetch Strip token failed!", t);
                            callback.onFailure(new ConnectionTokenException(t.getMessage()));
                        }
                    });
        } catch(Exception e) {
            // Errors thrown before the request is queued, while reading the bearer token or
            // building the call, still reach the SDK as a failure.
            callback.onFailure(new ConnectionTokenException("Failed to fetch connection token", e));
        }
    }

    private String getAppToken() {
        // May return null when no token is stored; the value is passed to getStripeToken
        // unchanged.
        return SharedPreferencesUtil.getAppBearerToken(context);
    }
}
