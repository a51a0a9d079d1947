// Part of a stand-in for the Stripe Terminal SDK (not served by any registry here) and its simulated Bluetooth reader.
package com.stripe.stripeterminal.external.callable;

import com.stripe.stripeterminal.external.models.Reader;

import java.util.List;

/** Told the readers found by a discovery. */
public interface DiscoveryListener {
    void onUpdateDiscoveredReaders(List<Reader> readers);
}
