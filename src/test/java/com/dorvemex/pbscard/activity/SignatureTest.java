/*
 * Draws on SignatureActivity's view with synthetic touch events in native graphics mode, saves,
 * and reads back the image the stub server received for the trip to check single pixels. Clear
 * must drop earlier strokes, so only ink drawn after it reaches the upload. When the upload fails,
 * a dialog appears: its neutral button finishes with RESULT_OK without uploading, while its
 * positive button only closes it. The cancel button then finishes with RESULT_CANCELED.
 */
package com.dorvemex.pbscard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.dorvemex.pbscard.R;
import com.dorvemex.pbscard.stub.device.Host;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

@GraphicsMode(GraphicsMode.Mode.NATIVE) // draws real pixels
public class SignatureTest extends AppTestBase {

    /** Started as the card charge starts it: a long "tripId". */
    private SignatureActivity open(long tripId) {
        return Host.launch(SignatureActivity.class, new Intent(app, SignatureActivity.class).putExtra("tripId", tripId));
    }

    private static void stroke(View view, float y) {
        // One stroke goes down at x=20, moves to x=60 and lifts at x=100, all at height y, with
        // event times 0, 1 and 2, drawing a horizontal line across x 20 to 100.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, i, actions[i], 20 + 40 * i, y, 0));
        }
    }

    private static boolean dark(BufferedImage image, int x, int y) {
        // getRGB returns packed ARGB, so the low byte is the blue channel; a blue value under 128
        // counts as ink on a light background.
        return (image.getRGB(x, y) & 0xFF) < 128;
    }

    private static AlertDialog failureDialog(Activity activity) {
        AlertDialog dialog = shownDialog();
        assertTrue(Host.screen(activity).contains("Signature upload failed"));
        return dialog;
    }

    @Test
    public void savedSignatureIsUploadedWithoutWhatWasCleared() throws Exception {
        signIn();
        SignatureActivity sign = open(101L);
        View dv = sign.findViewById(R.id.dv);
        // The stroke at y=30 is cleared before the stroke at y=90, so only the second stroke may
        // appear in the upload.
        stroke(dv, 30);
        sign.findViewById(R.id.clearButton).performClick();
        stroke(dv, 90);
        sign.findViewById(R.id.saveButton).performClick();

        assertTrue(Host.waitFor(sign::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(sign).getResultCode());
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(server.getSignature(101)));
        // x=80 lies on both stroked lines, so (80, 90) must be dark and (80, 30) must be light.
        assertTrue(dark(image, 80, 90));
        assertFalse(dark(image, 80, 30));
    }

    @Test
    public void failedUploadOffersSkipAndCancelGivesCanceled() throws Exception {
        signIn();
        // The server has no trip 999, so the upload fails, and the neutral button skips it while
        // still finishing with RESULT_OK.
        SignatureActivity unknownTrip = open(999L);
        unknownTrip.findViewById(R.id.saveButton).performClick();
        failureDialog(unknownTrip).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(Host.waitFor(unknownTrip::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(unknownTrip).getResultCode());

        // With the server stopped, the positive button only closes the dialog and keeps the
        // activity open for another try; cancel then ends it with RESULT_CANCELED.
        server.stop();
        SignatureActivity offline = open(101L);
        offline.findViewById(R.id.saveButton).performClick();
        AlertDialog dialog = failureDialog(offline);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> !dialog.isShowing()));
        assertFalse(offline.isFinishing());
        offline.findViewById(R.id.cancelButton).performClick();
        assertTrue(offline.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(offline).getResultCode());
    }
}
