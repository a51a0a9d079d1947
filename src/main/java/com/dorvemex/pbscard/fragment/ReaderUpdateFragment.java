/*
 * Shows the progress of a reader software update that is delivered as ReaderMessage callbacks.
 * Only UPDATE_PROGRESS messages are handled, and only while the fragment is visible: each message
 * sets the info text and the bar, and a progress of 1.0 or more reveals the finish button and sets
 * updateComplete. That flag is saved with the instance state, so a recreated view shows the finish
 * button again. Pressing finish pops the back stack, unlocks orientation and calls
 * MainActivity.onFinishCharge(false).
 */
package com.dorvemex.pbscard.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dorvemex.pbscard.R;
import com.dorvemex.pbscard.activity.MainActivity;
import com.dorvemex.pbscard.ext.ReaderUpdateMessage;
import com.dorvemex.pbscard.ext.stripe.ReaderMessage;
import com.dorvemex.pbscard.ext.stripe.ReaderMessageListener;
import com.dorvemex.pbscard.ext.stripe.ReaderMessageType;
import com.dorvemex.pbscard.utils.SystemUtils;

public class ReaderUpdateFragment extends Fragment implements View.OnClickListener, ReaderMessageListener {

    /**
     * Set once progress reaches 1.0, and restored in onViewCreated from the key "updateComplete"
     * that onSaveInstanceState writes.
     */
    private boolean updateComplete = false;

    private ProgressBar progressBar;
    private TextView updateProgressInfo;
    private Button finishButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //inflate your layout and return it
        return inflater.inflate(
                R.layout.activity_reader_update, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The bundle is null on first creation, and the flag then keeps its default of false.
        if (savedInstanceState != null) {
            updateComplete = savedInstanceState.getBoolean("updateComplete", false);
        }

        updateProgressInfo = getView().findViewById(R.id.reader_update_progress_info);
        progressBar = getView().findViewById(R.id.update_progress_bar);
        finishButton = getView().findViewById(R.id.finishButton);

        finishButton.setOnClickListener(this);

        if (updateComplete) {
            getActivity().runOnUiThread(() -> {
                finishButton.setVisibility(View.VISIBLE);
            });
        }

    }

    @Override
    public void onClick(View view) {
        // The back stack is popped first, then orientation is unlocked, and only then is the
        // activity told that the flow has finished.
        getActivity().getSupportFragmentManager().popBackStack();
        SystemUtils.lockOrientation(false, getActivity());
        ((MainActivity) getActivity()).onFinishCharge(false);

    }

    private void setUpdateProgressInfo(String info, boolean completed) {
        getActivity().runOnUiThread(() -> {
            updateProgressInfo.setText(info);
            if (completed) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("updateComplete", updateComplete);
    }

    @Override
    public void onMessageReceived(ReaderMessage message) {
        // Messages that arrive while the fragment is not visible are dropped rather than queued,
        // so the bar can jump when display resumes.
        if (message != null && this.isVisible()) {
            switch (message.getType()) {
                case ReaderMessageType.UPDATE_PROGRESS:
                    // The cast assumes that every UPDATE_PROGRESS message is a
                    // ReaderUpdateMessage, and throws ClassCastException otherwise.
                    ReaderUpdateMessage readerMessage = (ReaderUpdateMessage) message;
                    setUpdateProgressInfo(readerMessage.getText(), false);

                    getActivity().runOnUiThread(() -> {
                        // The fraction is turned into a whole percentage, and the int cast
                        // truncates. For example, 0.42 becomes 42 and 0.999 becomes 99.
                        progressBar.setProgress((int) (readerMessage.getProgress() * 100));

                        // Any value at or above 1.0 counts as done, so the finish button appears
                        // even when the reported value goes past 1.
                        if (readerMessage.getProgress() >= 1.0f) {
                            finishButton.setVisibility(View.VISIBLE);
                            updateComplete = true;
                        }
                    });
                    break;

            }
        }
    }
}
