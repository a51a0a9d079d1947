/*
 * Lets the user draw a signature and uploads it for one trip. onCreate reads the trip id and wires
 * the three buttons to onClick. Save shows the spinner and passes the drawing's bytes to
 * uploadSignature, which sends them Base64-encoded with the stored bearer token. The callback
 * hides the spinner, then either finishes with RESULT_OK or shows a failure dialog whose Skip
 * button also finishes with RESULT_OK.
 */
package com.dorvemex.pbscard.activity;

import static com.dorvemex.pbscard.config.AppConfig.LOG_APP_NAME;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvemex.pbscard.R;
import com.dorvemex.pbscard.model.UploadSignatureRequest;
import com.dorvemex.pbscard.rest.Api;
import com.dorvemex.pbscard.utils.ProgressSpinner;
import com.dorvemex.pbscard.utils.Retrofit2Callback;
import com.dorvemex.pbscard.utils.SharedPreferencesUtil;
import com.dorvemex.pbscard.utils.SystemUtils;
import com.dorvemex.pbscard.views.DrawingView;

import retrofit2.Call;
import retrofit2.Response;

public class SignatureActivity extends AppCompatActivity implements View.OnClickListener {

	private DrawingView dv ;
	private Button saveButton, clearButton, cancelButton;

	private ProgressSpinner progressSpinner;

	private Long tripId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signature);

		// The extra defaults to 0 when absent, so the request then carries trip id "0". The
		// primitive result is boxed, so tripId is non-null once onCreate has run.
		tripId = getIntent().getLongExtra("tripId", 0);

		progressSpinner = new ProgressSpinner(R.id.progress_bar, this);

		dv = findViewById(R.id.dv);

		saveButton = findViewById(R.id.saveButton);
		saveButton.setOnClickListener(this);

		clearButton = findViewById(R.id.clearButton);
		clearButton.setOnClickListener(this);

		cancelButton = findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(this);

		SystemUtils.lockOrientation(false, this);
	}


	/**
	 * Builds the request from tripId and the encoded image, then enqueues it asynchronously. The
	 * caller must already have shown the spinner, because both callback paths hide it.
	 */
	public void uploadSignature(byte[] imageBytes) {
		final UploadSignatureRequest uploadSignatureRequest = new UploadSignatureRequest();
		uploadSignatureRequest.setTripId(tripId.toString());
		// NO_WRAP keeps the Base64 text on one line, with no inserted line breaks.
		uploadSignatureRequest.setB64Image(Base64.encodeToString(imageBytes, Base64.NO_WRAP));

		Log.d(LOG_APP_NAME, "Base64: " + Base64.encodeToString(imageBytes, Base64.NO_WRAP));

		Api.getPbsApi().uploadSignature(uploadSignatureRequest, SharedPreferencesUtil.getAppBearerToken(this))
				.enqueue(new Retrofit2Callback<Void>(this) {
					@Override
					public void handleResponse(Call<Void> call, Response<Void> response) {
						progressSpinner.hide();
						Log.d(LOG_APP_NAME, "Upload signature response: " + call);
						// Only status 200 counts as success; any other code, for example 204 or
						// 500, goes to the failure dialog.
						if (null != response && response.code() == 200) {
							setResult(Activity.RESULT_OK);
							finish();
						} else {
							Log.e(LOG_APP_NAME, "Signature upload to server failed: " + response);
							showSignatureUploadFailedDialog();
						}
					}

					@Override
					public void handleFailure(Call<Void> call, Throwable e) {
						Log.e(LOG_APP_NAME, "Error uploading signature!", e);
						progressSpinner.hide();
						showSignatureUploadFailedDialog();
					}
				});
	}

	/**
	 * OK only dismisses the dialog, leaving the user on this screen to retry Save. Skip finishes
	 * with RESULT_OK, so the caller cannot tell a skipped upload from a successful one.
	 */
	private void showSignatureUploadFailedDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.signature_upload_fail_title)
				.setMessage(R.string.signature_upload_fail_message)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					dialog.dismiss();
				})
				.setNeutralButton(R.string.skip, (dialog, which) -> {
					setResult(Activity.RESULT_OK);
					finish();
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setCancelable(true)
				.show();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.saveButton:
				progressSpinner.show();
				uploadSignature(dv.saveDrawing());
				break;
			case R.id.clearButton:
				dv.clearDrawing();
				break;
			case R.id.cancelButton:
				// No setResult here, so the caller receives Android's default RESULT_CANCELED.
				finish();
				break;
		}
	}
}
