// Part of a stand-in for the Stripe Terminal SDK (not served by any registry here) and its simulated Bluetooth reader.
package com.stripe.stripeterminal.external.models;

public class Reader {
    private final String serialNumber;
    private final DeviceType deviceType;
    private final Float batteryLevel;

    public Reader(String serialNumber, DeviceType deviceType, Float batteryLevel) {
        this.serialNumber = serialNumber;
        this.deviceType = deviceType;
        this.batteryLevel = batteryLevel;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    /** Battery level from 0 to 1. */
    public Float getBatteryLevel() {
        return batteryLevel;
    }

    @Override
    public String toString() {
        return "Reader(" + deviceType + ", " + serialNumber + ", battery " + batteryLevel + ")";
    }
}
