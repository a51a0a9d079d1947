/*
 * Stores strings in one private preferences file and builds the login helpers on top of them. The
 * LoginResponse is written as a JSON string under a single key and parsed back on every read, and
 * the bearer token is derived from that parsed login each time it is requested. Writes use apply,
 * so they reach disk asynchronously while the in-memory values change at once.
 */
package com.dorvemex.pbscard.utils;

import static com.dorvemex.pbscard.config.AppConfig.LOG_APP_NAME;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dorvemex.pbscard.config.AppConfig;
import com.dorvemex.pbscard.model.LoginResponse;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reads and writes the app's private preferences. The login response is kept as JSON.
 */
public class SharedPreferencesUtil {

    private static final String LOGIN_RESPONSE = "LOGIN_RESPONSE";
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(AppConfig.SHARED_PREFERENCES_PRIVATE, Context.MODE_PRIVATE);
    }

    public static void saveString(String key, String value, Context context) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static String loadString(String key, Context context) {
        return getPreferences(context).getString(key, null);
    }

    public static void deleteString(String key, Context context) {
        getPreferences(context).edit().remove(key).apply();
    }

    public static void saveLoginResponse(LoginResponse loginResponse, Context context) {
        // If serialization fails, the error is only logged and any login stored earlier stays in
        // place.
        try {
            saveString(LOGIN_RESPONSE, objectMapper.writeValueAsString(loginResponse), context);
        } catch (JsonProcessingException e) {
            Log.e(LOG_APP_NAME, "Failed to save login response!", e);
        }
    }

    public static LoginResponse loadLoginResponse(Context context) {
        String json = loadString(LOGIN_RESPONSE, context);
        if (json == null) {
            return null;
        }
        try {
            return objectMapper.readValue(json, LoginResponse.class);
        } catch (JsonProcessingException e) {
            // Unreadable JSON is treated like no login, so callers see null in both cases.
            Log.e(LOG_APP_NAME, "Failed to read login response!", e);
            return null;
        }
    }

    public static void deleteLoginResponse(Context context) {
        deleteString(LOGIN_RESPONSE, context);
    }

    /**
     * The stored login's token with the "Bearer " prefix, or null when signed out.
     */
    public static String getAppBearerToken(Context context) {
        String token = getAppTokenOrDefault(context, null);
        // E.g. a stored token abc gives "Bearer abc".
        return token == null ? null : "Bearer " + token;
    }

    public static String getAppTokenOrDefault(Context context, String defaultToken) {
        LoginResponse loginResponse = loadLoginResponse(context);
        // Falls back to defaultToken both when no login is stored and when the stored login has a
        // null token.
        return loginResponse == null || loginResponse.getToken() == null ? defaultToken : loginResponse.getToken();
    }
}
