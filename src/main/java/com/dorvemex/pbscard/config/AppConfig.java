package com.dorvemex.pbscard.config;

public class AppConfig {

    /**
     * The settings about dialog shows this as "v" plus the number, e.g. "v6".
     */
    public static final int APP_VERSION = 6;
    public static final int REQUEST_CODE_LOCATION = 11;

    public static final String READER_SERIAL_NUMBER = "READER_SERIAL_NUMBER";

    // Use Android broadcast Intents for new trip notifications
    public static final boolean NOTIFICATION_AS_BROADCAST = true;
    /**
     * A compile-time constant, so changing it requires a rebuild.
     */
    public static final boolean SIMULATED_READER = false;

    public static final String LOG_APP_NAME = "PBSCard";

    public static final String MAIN_NOTIFICATION_CHANNEL_ID = "1234";
    public static final String MAIN_NOTIFICATION_CHANNEL = "PBS Notification";
    public static final String MAIN_NOTIFICATION_CHANNEL_DESC = "Main channel for PBS Notifications";

    public static final String CUSTOM_CONFIG = "CUSTOM_CONFIG";

    public static final String SHARED_PREFERENCES_PRIVATE = "PBS-Private";

    /**
     * Base URL of the PBS server's API. It points at this machine, where the server stand-in listens.
     */
    public static final String SERVER_URL = "http://localhost:8086/api/";
}
