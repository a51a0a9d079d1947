/*
 * Builds the Retrofit client lazily on first use and caches it in a static field. The method is
 * synchronized so that two concurrent first calls cannot build two clients.
 */
package com.dorvemex.pbscard.rest;

import android.os.Handler;
import android.os.Looper;

import com.dorvemex.pbscard.config.AppConfig;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Holds the one PbsApi client. Its callbacks are posted to the main thread.
 */
public class Api {

    private static PbsApi pbsApi;

    public static synchronized PbsApi getPbsApi() {
        if (pbsApi == null) {
            // Because callbacks run on the main looper, handlers may update views and call
            // LiveData.setValue directly.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            pbsApi = new Retrofit.Builder()
                    .baseUrl(AppConfig.SERVER_URL)
                    .addConverterFactory(JacksonConverterFactory.create())
                    .callbackExecutor(mainHandler::post)
                    .build()
                    .create(PbsApi.class);
        }
        return pbsApi;
    }
}
