// Part of a stand-in for the Stripe Terminal SDK (not served by any registry here) and its simulated Bluetooth reader.
package com.stripe.stripeterminal.external.callable;

import com.stripe.stripeterminal.external.models.TerminalException;

public interface Callback {
    void onSuccess();

    void onFailure(TerminalException e);
}
