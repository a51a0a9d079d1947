/*
 * String constants for reader message types. Each value equals its own name, and comparisons need
 * equals because these are Strings, not enum values.
 */
package com.dorvemex.pbscard.ext.stripe;

/**
 * Reader message types
 */
public class ReaderMessageType {
    public static final String UPDATE_PROGRESS = "UPDATE_PROGRESS";
    public static final String AVAILABLE_UPDATE = "AVAILABLE_UPDATE";
    public static final String SIMPLE_DISPLAY = "SIMPLE_DISPLAY";
    public static final String CHARGE_MESSAGE = "CHARGE_MESSAGE";
    public static final String CLEAR_MESSAGES = "CLEAR_MESSAGES";
}
