/*
 * The receiver launches ChooseActionActivity and passes the incoming tripId string extra through
 * unchanged.
 */
package com.dorvemex.pbscard.broadcast;

import static android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK;
import static android.content.Intent.FLAG_ACTIVITY_NEW_TASK;
import static com.dorvemex.pbscard.config.AppConfig.LOG_APP_NAME;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dorvemex.pbscard.activity.ChooseActionActivity;

// Opens the action chooser for the trip announced by the broadcast
public class NewTripBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_APP_NAME, "New trip broadcast received for id: " + intent.getStringExtra("tripId"));

        Intent chooseActionIntent = new Intent(context, ChooseActionActivity.class);
        // NEW_TASK is needed to start an activity from a receiver's non-activity context; combined
        // with CLEAR_TASK it first clears that task, leaving the chooser as its only activity.
        chooseActionIntent.setFlags(FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK);
        chooseActionIntent.putExtra("tripId", intent.getStringExtra("tripId"));
        context.startActivity(chooseActionIntent);
    }
}
