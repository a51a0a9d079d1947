// Part of a stand-in for the Stripe Terminal SDK (not served by any registry here) and its simulated Bluetooth reader.
package com.stripe.stripeterminal.external.models;

/** The ways the reader accepts a card, e.g. "Swipe / Insert / Tap". */
public class ReaderInputOptions {
    private final String options;

    public ReaderInputOptions(String options) {
        this.options = options;
    }

    @Override
    public String toString() {
        return options;
    }
}
