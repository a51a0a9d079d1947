/*
 * Drives MainActivity's ride and card-charge screens end to end against PbsServer and the Terminal
 * prepared in AppTestBase, each test starting with the reader connected. The helpers click views
 * and poll with Host.waitFor until an expected text or view appears, since the charge flow updates
 * the screen asynchronously. The tests cover tips, input checks, a paid charge with signature and
 * finish, server errors, a declined card, cancel and a lost reader.
 */
package com.dorvemex.pbscard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorvemex.pbscard.R;
import com.dorvemex.pbscard.stub.device.Host;
import com.dorvemex.pbscard.stub.server.PbsServer;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.stripe.stripeterminal.Terminal;
import com.stripe.stripeterminal.external.callable.Callback;
import com.stripe.stripeterminal.external.models.TerminalException;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class ChargeTest extends AppTestBase {

    /**
     * Set by openRide, and every helper reads its views from it, so openRide must run first in
     * each test.
     */
    private MainActivity main;

    /** The ride screen: opened for the trip as a push or the trip list does, else from the bottom bar. */
    private void openRide(String tripId) throws Exception {
        main = launchConnected("STRM2SIM0001", tripId);
        if (tripId == null) {
            ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.bottom_nav_charge_icon);
        }
        assertTrue(Host.waitFor(() -> shown(R.id.currentRideContainer)));
    }

    private boolean shown(int id) {
        View view = main.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }

    /** The preset tips' labels, e.g. "10% 15% 20%". */
    private String tipLabels() {
        RadioGroup tips = main.findViewById(R.id.tip_radio_group);
        StringBuilder labels = new StringBuilder();
        // Only the first three children are read, which are the presets; the fourth child, picked
        // with chooseTip(3), is the own-tip option.
        for (int i = 0; i < 3; i++) {
            labels.append(i > 0 ? " " : "").append(((TextView) tips.getChildAt(i)).getText());
        }
        return labels.toString();
    }

    /**
     * Clicks the child at the given index: 0 to 2 pick the presets and 3 picks the own tip.
     */
    private void chooseTip(int index) {
        ((RadioGroup) main.findViewById(R.id.tip_radio_group)).getChildAt(index).performClick();
    }

    private boolean instruction(String expected) {
        // Polls until the instruction text is both visible and equal to the expected value.
        return Host.waitFor(() -> shown(R.id.instructionsTextView) && expected.equals(text(R.id.instructionsTextView)));
    }

    private boolean atStatus() {
        // Back at status means the fragment back stack is down to one entry and the bottom bar is
        // visible again.
        return Host.waitFor(() -> main.getSupportFragmentManager().getBackStackEntryCount() == 1 && shown(R.id.bottom_navigation));
    }

    /** Pay, then waits until the reader asks for the card. */
    private void payAndAwaitCard() {
        click(R.id.payButton);
        assertTrue(instruction("INSERT_OR_SWIPE_CARD"));
    }

    @Test
    public void currentRideShowsTheRideAndPayOpensTheCharge() throws Exception {
        openRide(null);
        String screen = Host.screen(main);
        // The screen dump must contain the ride's customer name, address and fare. It is passed as
        // the assertion message, so a failure shows what was on screen.
        assertTrue(screen, screen.contains("Alice Smith") && screen.contains("12 Oak Street") && screen.contains("24.00"));
        assertEquals("10% 15% 20%", tipLabels());
        chooseTip(1);
        // 15% of the 24.00 fare is 3.60, and that value is written into the tip field.
        assertEquals("3.60", text(R.id.tipEditText));
        ((TextInputLayout) main.findViewById(R.id.customerEmail)).getEditText().setText("alice@example.com");
        click(R.id.payButton);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("CARD_CHARGE").isAdded());
        // The charge shows the fare plus the tip: 24.00 + 3.60 = $27.60.
        assertEquals("$27.60", text(R.id.amountTextView));
    }

    @Test
    @Config(qualifiers = "da")
    public void presetTipUnderADecimalCommaLocalePaysTheRightTotal() throws Exception {
        // The da locale formats decimals with a comma; the test checks that the 15% preset still
        // yields a total of 27.60, only displayed differently.
        openRide(null);
        chooseTip(1);
        click(R.id.payButton);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("CARD_CHARGE").isAdded());
        // The charge screen shows the total in the device's locale
        assertEquals("$27,60", text(R.id.amountTextView));
    }

    @Test
    public void amountTripOffersFixedTipsAndOwnTipEmptiesTheField() throws Exception {
        openRide("102");
        assertEquals("Bob Jones", text(R.id.customerNameTextView));
        // This trip offers fixed tip amounts instead of percentages.
        assertEquals("$1 $2 $3", tipLabels());
        chooseTip(2);
        // The third preset, $3, fills the tip field with 3.00 and keeps the own-tip input hidden.
        assertEquals("3.00", text(R.id.tipEditText));
        assertFalse(shown(R.id.layoutTipValueContainer));
        chooseTip(3);
        assertEquals("", text(R.id.tipEditText));
        assertTrue(shown(R.id.layoutTipValueContainer));
        // Left empty, the own tip is no tip
        click(R.id.payButton);
        // With no tip, the charge equals the trip's fare of $18.50.
        assertEquals("$18.50", text(R.id.amountTextView));
    }

    @Test
    public void invalidEmailAndPhoneAreMarkedAndNothingIsCharged() throws Exception {
        openRide("102");
        TextInputLayout email = main.findViewById(R.id.customerEmail);
        TextInputLayout phone = main.findViewById(R.id.customerPhone);
        email.getEditText().setText("bob@");
        phone.getEditText().setText("12");
        click(R.id.payButton);
        // Both fields are checked before pay gives up, so each shows its own error at once.
        assertEquals(main.getString(R.string.email_invalid), String.valueOf(email.getError()));
        assertEquals(main.getString(R.string.phone_invalid), String.valueOf(phone.getError()));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("CARD_CHARGE"));
    }

    @Test
    public void payChargesTheCardAndFinishNotifiesTheTrip() throws Exception {
        openRide("102");
        click(R.id.payButton);
        assertTrue(instruction(main.getString(R.string.payment_successful)));
        assertTrue(server.isCharged(102));
        assertTrue(shown(R.id.signatureButton));
        // After payment, cancel is disabled and only the signature and finish steps remain.
        assertFalse(main.findViewById(R.id.cancelButton).isEnabled());
        // A recreated charge screen resumes at this stage rather than charging again
        Bundle saved = new Bundle();
        main.getSupportFragmentManager().findFragmentByTag("CARD_CHARGE").onSaveInstanceState(saved);
        assertTrue(saved.getBoolean("paymentSuccess"));

        click(R.id.signatureButton);
        // The signature screen is started for a result, so the test feeds RESULT_OK back by hand.
        Intent signature = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SignatureActivity.class.getName(), signature.getComponent().getClassName());
        shadowOf(main).receiveResult(signature, Activity.RESULT_OK, null);
        assertEquals(main.getString(R.string.payment_finished), text(R.id.instructionsTextView));
        assertFalse(shown(R.id.signatureButton));
        // Finish counts down and finishes by itself
        assertTrue(Host.waitFor(() -> text(R.id.cancelButton).startsWith(main.getString(R.string.finish) + "(")));
        assertTrue(atStatus());
        // Trip completion reaches the server after the return to status, hence the wait. The set
        // holds Long ids, so contains needs 102L.
        assertTrue(Host.waitFor(() -> server.getCompletedTrips().contains(102L)));
    }

    @Test
    public void chargedTripAndServerErrorLeaveOnlyCancel() throws Exception {
        server.setCharged(102);
        openRide("102");
        click(R.id.payButton);
        assertTrue(instruction("Trip already charged!"));
        assertTrue(main.findViewById(R.id.cancelButton).isEnabled());
        click(R.id.cancelButton);
        assertTrue(atStatus());

        // The open trip 101 now, with the server gone before Pay
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.bottom_nav_charge_icon);
        assertTrue(Host.waitFor(() -> shown(R.id.currentRideContainer)));
        // Stopping the server after the ride is shown makes the payment request fail with no HTTP
        // reply.
        server.stop();
        click(R.id.payButton);
        assertTrue(instruction("Server communication error!"));
        assertTrue(main.findViewById(R.id.cancelButton).isEnabled());
        // A server error offers no retry, unlike the declined card further down.
        assertFalse(shown(R.id.retryButton));
    }

    @Test
    public void captureRefusedByTheServerEnablesCancelBackToStatus() throws Exception {
        openRide("102");
        payAndAwaitCard();
        // A restarted server no longer knows the app token and refuses the completion
        server.stop();
        // The new server is kept in the field so that the @After method stops it.
        server = PbsServer.start();
        assertTrue(instruction("Payment capture failed!"));
        assertTrue(main.findViewById(R.id.cancelButton).isEnabled());
        click(R.id.cancelButton);
        assertTrue(atStatus());
    }

    @Test
    public void insufficientFundsOffersRetryBackToTheRide() throws Exception {
        // Set before the ride opens, so the first card presented is declined for insufficient
        // funds.
        Terminal.presentDeclinedCard(true);
        openRide("102");
        click(R.id.payButton);
        assertTrue(instruction("Terminal error: Your card has insufficient funds."));
        assertTrue(shown(R.id.retryButton));
        assertTrue(main.findViewById(R.id.cancelButton).isEnabled());
        assertFalse(server.isCharged(102));
        click(R.id.retryButton);
        // Retry removes the charge fragment and shows the ride again instead of starting a new
        // charge.
        assertTrue(Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("CARD_CHARGE") == null));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("CURRENT_RIDE").isVisible());
    }

    @Test
    public void cancelWhileTheCardIsAwaitedStopsTheCharge() throws Exception {
        openRide("102");
        payAndAwaitCard();
        assertTrue(main.findViewById(R.id.cancelButton).isEnabled());
        click(R.id.cancelButton);
        assertTrue(atStatus());
        // Lets pending work finish, so that a charge or completion sent late would still be seen
        // by the asserts below.
        Host.settle();
        assertFalse(server.isCharged(102));
        assertTrue(server.getCompletedTrips().isEmpty());
    }

    @Test
    public void readerLostWhileTheCardIsAwaitedOffersToReconnect() throws Exception {
        openRide("102");
        payAndAwaitCard();
        // Disconnecting the reader from the test mimics a lost reader. Both callbacks are empty
        // because only the app's reaction matters.
        Terminal.getInstance().disconnectReader(new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(TerminalException e) {
            }
        });
        AlertDialog dialog = shownDialog();
        assertTrue(Host.screen(main).contains(main.getString(R.string.terminal_disconnected_message)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(atStatus());
        // The trip id stays in the launch intent, so a reconnect can reopen the same ride.
        assertEquals("102", main.getIntent().getStringExtra("tripId"));

        // Reconnected, as on resume: the ride opens again
        main.reconnectToReader();
        assertTrue(Host.waitFor(() -> shown(R.id.currentRideContainer)));
        assertEquals("Bob Jones", text(R.id.customerNameTextView));
        assertFalse(server.isCharged(102));
    }
}
