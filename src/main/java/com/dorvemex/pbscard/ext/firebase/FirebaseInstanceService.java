/*
 * Receives push messages and token changes from Firebase Cloud Messaging and turns them into app
 * actions. A data message carrying a trip id goes out either as an explicit broadcast, when the
 * app may draw overlays, or as a notification that opens MainActivity. Both paths are skipped when
 * the "notifications" preference is off. Token handling runs through two static chains:
 * fetchTokenAndUpdateOnServer asks Firebase for the current token and then calls
 * updateTokenOnServer, which posts it to the backend with the stored bearer token. Optional
 * listeners receive each step's outcome; the shorter overloads pass null and only log.
 */
package com.dorvemex.pbscard.ext.firebase;

import static com.dorvemex.pbscard.config.AppConfig.LOG_APP_NAME;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dorvemex.pbscard.R;
import com.dorvemex.pbscard.activity.MainActivity;
import com.dorvemex.pbscard.config.AppConfig;
import com.dorvemex.pbscard.model.RegisterNotificationsRequest;
import com.dorvemex.pbscard.rest.Api;
import com.dorvemex.pbscard.utils.Retrofit2Callback;
import com.dorvemex.pbscard.utils.SharedPreferencesUtil;
import com.dorvemex.pbscard.utils.SystemAlertWindowUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class FirebaseInstanceService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages with no data payload are ignored apart from a warning, since the trip id is
        // read from the data map.
        if (remoteMessage.getData().size() > 0) {
            Log.d(LOG_APP_NAME, "Message data payload: " + remoteMessage.getData());

            // Broadcast to listeners when overlays are allowed, otherwise show a notification
            if(SystemAlertWindowUtils.canDrawOverlays(getPackageName(), getApplicationContext())) {
                // The fixed id 123 is passed on both paths, and the trip id is null when the data
                // lacks a "tripId" key.
                sendAsBroadcast(123, remoteMessage.getData().get("tripId"));
            } else {
                sendAsNotification(123, remoteMessage.getData().get("tripId"));
            }

        } else {
            Log.w(LOG_APP_NAME, "No data payload found in the message: " + remoteMessage);
        }
    }

    private void sendAsBroadcast(int notificationId, String tripId) {
        // The preference defaults to true, so a user who never touched the setting still receives
        // trip events.
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("notifications", true)) {
            Intent intent = new Intent();
            intent.setAction("com.dorvemex.pbscard.actions.trip.new");
            // Lets the broadcast reach receivers in packages that are in the stopped state.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.putExtra("tripId", tripId);

            // Receivers are resolved up front and each is targeted by component, which turns the
            // implicit action into explicit broadcasts that manifest receivers still get on
            // Android 8 and later. With no matching receiver nothing is sent or logged. The same
            // Intent is reused, and its component is overwritten on each pass.
            List<ResolveInfo> broadcastReceiverList = getPackageManager().queryBroadcastReceivers(intent, 0);
            for(ResolveInfo resolveInfo : broadcastReceiverList) {
                intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                sendBroadcast(intent);
                Log.d(LOG_APP_NAME, "Sent broadcast for trip id: " + tripId);
            }

        } else {
            Log.d(LOG_APP_NAME, "Notifications disabled in settings!");
        }
    }

    private void sendAsNotification(int notificationId, String tripId) {
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("notifications", true)) {
            // Create intent to launch main activity
            Intent tripIntent = new Intent(getApplicationContext(), MainActivity.class);
            // NEW_TASK is required to start an activity from a service context. CLEAR_TASK
            // discards the existing task so MainActivity starts fresh with the trip id.
            tripIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            tripIntent.putExtra("tripId", tripId);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new
            // notification replaces its extras and a tap carries the latest trip id.
            PendingIntent mClick = PendingIntent.getActivity(this, 0, tripIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // On Android 8 and later the notification is posted only if the main channel exists.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, AppConfig.MAIN_NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_credit_card)
                    .setContentTitle(getString(R.string.notification_charge_available_line1))
                    .setContentText(getString(R.string.notification_charge_available_line2))
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentIntent(mClick)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setAutoCancel(true);

            NotificationManagerCompat notificationManager =
                    NotificationManagerCompat.from(getApplicationContext());

            // Posting under the same id replaces an earlier trip notification instead of stacking
            // a second one.
            notificationManager.notify(notificationId, builder.build());

            Log.d(LOG_APP_NAME, "Sent notification for trip id: " + tripId);
        } else {
            Log.d(LOG_APP_NAME, "Notifications disabled in settings!");
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(LOG_APP_NAME, "New token: " + token);

        // The token is sent only when SharedPreferencesUtil reports a stored app token. Otherwise
        // it is only logged, and a later fetchTokenAndUpdateOnServer call can register it.
        if(SharedPreferencesUtil.getAppTokenOrDefault(getApplicationContext(), null) != null) {
            // Update token on server
            updateTokenOnServer(token, getApplicationContext());
        }
    }

    public static void fetchTokenAndUpdateOnServer(Context context) {
        fetchTokenAndUpdateOnServer(null, null, context);
    }

    public static void fetchTokenAndUpdateOnServer(FetchTokenListener fetchTokenListener, UpdateTokenOnServerListener updateTokenOnServerListener, Context context) {
        Log.d(LOG_APP_NAME, "fetchTokenAndUpdateOnServer");
        // getToken is asynchronous: the completion lambda runs later, so this method returns
        // before the token is known.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    Log.d(LOG_APP_NAME, "fetchTokenAndUpdateOnServer COMPLETE");
                    if (!task.isSuccessful()) {
                        Log.w(LOG_APP_NAME, "Fetching FCM registration token failed", task.getException());
                        // On a failed task the listener gets the exception's message, and no
                        // server update is attempted.
                        if(fetchTokenListener != null) fetchTokenListener.onError(task.getException().getMessage());
                        return;
                    }

                    // onSuccess signals only that the token was fetched; the server outcome
                    // arrives separately on the second listener.
                    if(fetchTokenListener != null) fetchTokenListener.onSuccess();
                    updateTokenOnServer(task.getResult(), updateTokenOnServerListener, context);
                });
    }

    public static void updateTokenOnServer(String token, Context context) {
        updateTokenOnServer(token, null, context);
    }

    public static void updateTokenOnServer(final String token, UpdateTokenOnServerListener updateTokenOnServerListener, Context context) {
        Log.d(LOG_APP_NAME, "updateTokenOnServer");
        try {
            // When no bearer token is stored, the request is never made and the listener gets
            // onFailure instead.
            String appToken = SharedPreferencesUtil.getAppBearerToken(context);
            if (appToken != null) {
                Api.getPbsApi().registerNotifications(new RegisterNotificationsRequest(token), appToken).enqueue(new Retrofit2Callback<Void>(context) {
                    @Override
                    public void handleResponse(Call<Void> call, Response<Void> response) {
                        Log.d(LOG_APP_NAME, "Register notifications response: " + response);
                        // Only status 200 counts as success. Any other code, including other 2xx
                        // codes, goes to onResponseError with the HTTP reason message.
                        if (response != null && response.code() == 200) {
                            Log.d(LOG_APP_NAME, "Register notifications success for token: " + token);
                            if (updateTokenOnServerListener != null) updateTokenOnServerListener.onResponseSuccess();
                        } else {
                            Log.w(LOG_APP_NAME, "Received invalid token response: " + response);
                            if (updateTokenOnServerListener != null)
                                updateTokenOnServerListener.onResponseError(response.message());
                        }
                    }

                    @Override
                    public void handleFailure(Call<Void> call, Throwable t) {
                        Log.d(LOG_APP_NAME, "Failed to update notifications token: " + call, t);
                        // Transport failures use onFailure, kept apart from onResponseError, which
                        // covers responses the server did return.
                        if (updateTokenOnServerListener != null) updateTokenOnServerListener.onFailure(t.getMessage());
                    }
                });
            } else {
                Log.d(LOG_APP_NAME, "No app token available for Register Notifications.");
                if (updateTokenOnServerListener != null)
                    updateTokenOnServerListener.onFailure("No app token found!");
            }
        } catch(Exception e) {
            // Exceptions thrown while building or enqueuing the request are reported through
            // onFailure instead of reaching the caller.
            Log.e(LOG_APP_NAME, "Sending of notifications token failed!", e);
            if (updateTokenOnServerListener != null) updateTokenOnServerListener.onFailure("Sending of notifications token failed: " + e.getMessage());
        }
    }
}
