// Part of a stand-in for the Stripe Terminal SDK (not served by any registry here) and its simulated Bluetooth reader.
package com.stripe.stripeterminal.external.models;

public class ConnectionTokenException extends Exception {
    public ConnectionTokenException(String message) {
        super(message);
    }

    public ConnectionTokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
