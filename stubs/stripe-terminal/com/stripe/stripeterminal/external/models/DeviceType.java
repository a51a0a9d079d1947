// Part of a stand-in for the Stripe Terminal SDK (not served by any registry here) and its simulated Bluetooth reader.
package com.stripe.stripeterminal.external.models;

public enum DeviceType { CHIPPER_2X, STRIPE_M2, WISEPAD_3 }
