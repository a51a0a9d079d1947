/*
 * Subclasses supply handleResponse for any HTTP reply and handleFailure for calls that got none.
 * onResponse and onFailure only forward, so neither of them checks the status code.
 */
package com.dorvemex.pbscard.utils;

import android.content.Context;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A Retrofit callback that hands responses and failures on to handleResponse and handleFailure.
 */
public abstract class Retrofit2Callback<T> implements Callback<T> {

    /**
     * The activities pass themselves here, while CurrentRideViewModel passes the Application.
     */
    protected final Context context;

    public Retrofit2Callback(Context context) {
        this.context = context;
    }

    public abstract void handleResponse(Call<T> call, Response<T> response);

    public abstract void handleFailure(Call<T> call, Throwable t);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        handleResponse(call, response);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        handleFailure(call, t);
    }
}
