// Part of a stand-in for the Stripe Terminal SDK (not served by any registry here) and its simulated Bluetooth reader.
package com.stripe.stripeterminal.external.callable;

import com.stripe.stripeterminal.external.models.ConnectionTokenException;

public interface ConnectionTokenCallback {
    void onSuccess(String token);

    void onFailure(ConnectionTokenException e);
}
