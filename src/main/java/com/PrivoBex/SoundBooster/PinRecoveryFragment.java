/*
 * Pincode recovery screen. Views are stacked by margins that are fractions of the usable height,
 * and App.pinEmail is shown in the email text. When the receive button is pressed with a non-empty
 * email, it runs UpdateChecker with "pincodeRecovery" and waits for its string result. A result of
 * "1" closes the screen with a confirmation; anything else shows a try-later message.
 */
package com.PrivoBex.SoundBooster;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.insideperformance.insideperformance.insideperformance.R;

public class PinRecoveryFragment extends Fragment implements View.OnClickListener {

	View rootView;
	TextView emailText;

	private void layoutViews() {
		int h = App.getUsableHeight();
		FrameLayout.LayoutParams flparam;
		int bottomPrevious;

		// Explanation text
		TextView explanationText = (TextView) rootView.findViewById(R.id.pin_recov_explanationText);
		flparam = (FrameLayout.LayoutParams) explanationText.getLayoutParams();
		// With h 1000 this is 90 + 100 = 190.
		flparam.topMargin = (int) (h * 0.09f) + (int) (h * 0.10);
		explanationText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// Each following block starts 10% of h below the measured bottom of the one before.
		bottomPrevious = flparam.topMargin + explanationText.getMeasuredHeight();

		// Data view holder
		FrameLayout dataViewLayout = (FrameLayout) rootView.findViewById(R.id.pin_recov_dataView);
		flparam = (FrameLayout.LayoutParams) dataViewLayout.getLayoutParams();
		flparam.topMargin = bottomPrevious + (int) (h * 0.10);
		dataViewLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		bottomPrevious = flparam.topMargin + dataViewLayout.getMeasuredHeight();

		// Note text
		TextView noteText = (TextView) rootView.findViewById(R.id.pin_recov_noteText);
		flparam = (FrameLayout.LayoutParams) noteText.getLayoutParams();
		flparam.topMargin = bottomPrevious + (int) (h * 0.10);
		noteText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

		// Receive button
		Button receiveButton = (Button) rootView.findViewById(R.id.pin_recov__receiveButton);
		flparam = (FrameLayout.LayoutParams) receiveButton.getLayoutParams();
		receiveButton.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// The button is centred at 75% of h, independent of the blocks above it.
		flparam.topMargin = (int) (h * 0.75) - receiveButton.getMeasuredHeight() / 2;
		receiveButton.setOnClickListener(this);

		// Email address
		emailText = (TextView) rootView.findViewById(R.id.pin_recov_emailText);
	}

	private void showEmail() {
		emailText.setText(App.pinEmail);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.pin_recov__receiveButton: {
				// If email address has been found
				if (!emailText.getText().toString().isEmpty()) {
					// Request resend of pincode by email
					try {
						UpdateChecker updateChecker = new UpdateChecker(getActivity());
						// Wait for the task's result
						String result = (String) updateChecker.execute("pincodeRecovery").get();
						// Writing it this way round also treats a null result as failure.
						if ("1".equals(result)) {
							// Success
							App.popBackStackTo(null);
							String message = App.getAppContext().getResources().getString(R.string.pincode_email);
							App.showProgressDone(message);
						} else {
							App.showProgressMessage(App.getAppContext().getResources().getString(R.string.try_later));
						}
					} catch (Exception e) { }

				} else {
					// Show message
					String s = App.getAppContext().getResources().getString(R.string.try_later);
					App.showProgressMessage(s);
				}
				break;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.pin_recovery, container, false);
		App.setupTitleBar(rootView, false);
		// layoutViews binds emailText, so it has to run before showEmail.
		layoutViews();
		showEmail();
		return rootView;
	}
}
