// Part of a stand-in for the Stripe Terminal SDK (not served by any registry here) and its simulated Bluetooth reader.
package com.stripe.stripeterminal.external.callable;

/** A running reader operation (discovery, card collection, update) that can be canceled. */
public interface Cancelable {
    void cancel(Callback callback);

    boolean isCompleted();
}
