// Part of a stand-in for the Stripe Terminal SDK (not served by any registry here) and its simulated Bluetooth reader.
package com.stripe.stripeterminal.external.models;

public class TerminalException extends Exception {
    public TerminalException(String message) {
        super(message);
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
