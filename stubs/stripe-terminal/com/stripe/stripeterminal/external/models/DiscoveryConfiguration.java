// Part of a stand-in for the Stripe Terminal SDK (not served by any registry here) and its simulated Bluetooth reader.
package com.stripe.stripeterminal.external.models;

/** How to discover readers: timeout in milliseconds, method, and whether to find simulated readers. */
public class DiscoveryConfiguration {
    public final int timeout;
    public final DiscoveryMethod discoveryMethod;
    public final boolean isSimulated;

    public DiscoveryConfiguration(int timeout, DiscoveryMethod discoveryMethod, boolean isSimulated) {
        this.timeout = timeout;
        this.discoveryMethod = discoveryMethod;
        this.isSimulated = isSimulated;
    }
}
