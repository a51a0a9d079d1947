/*
 * Checks the trip history: from a MainActivity connected to reader STRM2SIM0001, the history icon
 * opens ChooseTripActivity listing the vehicle's trips from PbsServer. Choosing one finishes the
 * list and starts MainActivity in a cleared task, which opens the chosen trip's current ride.
 */
package com.dorvemex.pbscard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.dorvemex.pbscard.R;
import com.dorvemex.pbscard.stub.device.Host;

import org.junit.Test;

public class TripsTest extends AppTestBase {

    @Test
    public void historyListsTheVehicleTripsAndOpensTheChosenOne() throws Exception {
        MainActivity main = launchConnected("STRM2SIM0001", null);
        main.findViewById(R.id.bottom_nav_history_icon).performClick();
        ChooseTripActivity trips = (ChooseTripActivity) Host.startNext(main);
        // Host.screen joins visible texts with newlines, so this matches three consecutive texts
        // of one row; waitFor covers the list arriving asynchronously.
        assertTrue(Host.waitFor(() -> Host.screen(trips).contains("Alice Smith\nCentral Station\n12 Oak Street")));
        assertTrue(Host.screen(trips).contains("Bob Jones") && Host.screen(trips).contains("Carol White"));

        ListView list = trips.findViewById(R.id.tripListView);
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertTrue(trips.isFinishing());
        Intent intent = shadowOf(trips).peekNextStartedActivity();
        assertEquals("102", intent.getStringExtra("tripId"));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        MainActivity opened = (MainActivity) Host.startNext(trips);
        assertTrue(Host.waitFor(() -> opened.getSupportFragmentManager().findFragmentByTag("CURRENT_RIDE") != null));
        assertTrue(Host.waitFor(() -> Host.screen(opened).contains("Grand Hotel")));
    }
}
