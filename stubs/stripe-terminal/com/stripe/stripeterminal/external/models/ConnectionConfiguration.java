// Part of a stand-in for the Stripe Terminal SDK (not served by any registry here) and its simulated Bluetooth reader.
package com.stripe.stripeterminal.external.models;

public abstract class ConnectionConfiguration {
    /** A Bluetooth reader is registered to a location. */
    public static class BluetoothConnectionConfiguration extends ConnectionConfiguration {
        private final String locationId;

        public BluetoothConnectionConfiguration(String locationId) {
            this.locationId = locationId;
        }

        public String getLocationId() {
            return locationId;
        }
    }
}
