// Part of a stand-in for the Stripe Terminal SDK (not served by any registry here) and its simulated Bluetooth reader.
package com.stripe.stripeterminal.external.models;

public class ReaderSoftwareUpdate {
    private final String version;

    public ReaderSoftwareUpdate(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
