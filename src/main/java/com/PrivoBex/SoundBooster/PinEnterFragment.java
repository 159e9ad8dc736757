/*
 * Takes a four-digit pincode through a hidden EditText. Its input filter accepts one digit at a
 * time and mirrors each into four display TextViews, and a TextWatcher compares the full entry
 * with App.boosterPin. In check mode (the "checkPin" argument) a correct code closes the screen
 * and broadcasts "pinIsOk". Otherwise, if the Bluetooth connection is waiting for a pincode, a
 * correct code shows progress and marks the connection ready after connectDelay. A wrong code
 * sends a local "pinError" broadcast that this fragment receives itself to count down
 * attemptsLeft, give feedback and clear the digits. The receivers are registered in onCreateView
 * and unregistered in onDestroy.
 */
package com.PrivoBex.SoundBooster;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.insideperformance.insideperformance.insideperformance.R;

public class PinEnterFragment extends Fragment implements View.OnClickListener {

	/**
	 * Being static, the value is shared by every instance, and readArguments resets it on each
	 * onCreateView.
	 */
	private static boolean checkPin;			// If true, the pincode is only checked; if false, it is entered while connecting
	private int maxAttempts = 3;				// Attempts allowed for the pincode
	/**
	 * 12000 ms is a 12 second wait.
	 */
	private int connectDelay = 12000;			// Delay (milliseconds) before completing the connection after a correct pincode
	/**
	 * Set to maxAttempts in onCreate rather than onCreateView, so a recreated view keeps the count
	 * already used.
	 */
	int attemptsLeft = 0;						// Attempts remaining
	View rootView;
	/**
	 * These static fields point at the views of the most recently inflated layout.
	 */
	static TextView carNameText;
	static TextView explanationText;
	static TextView failedAttemptsText;
	static TextView enterPinText;
	EditText pincodeField;
	static TextView pincodeText1;
	static TextView pincodeText2;
	static TextView pincodeText3;
	static TextView pincodeText4;
	/**
	 * Index 0 to 3 matches the digit position that the filter writes to; filled in onCreateView
	 * after bindViews.
	 */
	TextView[] pincodeDigits;
	Button forgotPinButton;

	// Checks the pincode once four digits have been entered
	private void addPinTextWatcher(EditText editText) {
		editText.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void afterTextChanged(Editable s) {
				// Only a complete entry is compared; the filter blocks a fifth digit, so length 4
				// is reached at most once per entry.
				if(pincodeField.length() == 4) {
					// If App.boosterPin is null, String.equals returns false, so any four digits
					// take the wrong-code path.
					if(pincodeField.getText().toString().equals(App.boosterPin)) {
						// Right code entered
						if(checkPin) {
							// Only checking the pincode: close and notify
							App.popBackStackTo(null);
							App.broadcastAction("pinIsOk");
						} else {
							// Entered while connecting
							if(BoosterBluetooth.getConnectionState() == BoosterBluetooth.ConnectionState.connectionStatePincodePending) {
								// Show progress and finish the connection after the delay
								App.showProgressLabel(App.getAppContext().getResources().getString(R.string.HUDPrepareStatus));
								BoosterBluetooth.setScanning(true);
								// The Handler is bound to the thread running the watcher, so
								// onPinDelayElapsed runs on that same thread after the delay.
								new Handler().postDelayed(new Runnable() {
									public void run() {
										onPinDelayElapsed();
									}
								}, connectDelay);
							}
						}
					} else {
						// Wrong pincode -> sendBroadcast to clear field & give feedback
						Intent intent = new Intent("pinError");
						// pinErrorReceiver, registered by this fragment, does all the wrong-code
						// handling.
						LocalBroadcastManager.getInstance(App.getCurrentActivity()).sendBroadcast(intent);
					}
				}
			}
		});
	}

	// Accepts single digits and mirrors each one into the pincode digit views
	private InputFilter digitFilter = new InputFilter() {
		private String digits = "0123456789";

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// Text inserted more than one character at a time, such as a paste, is dropped whole.
			if (end > 1) {return "";}	// Should be only one character at a time
			// A deletion arrives as an empty source and goes to the else branch; any other
			// non-digit is rejected with a message.
			if (!source.equals("") && !digits.contains("" + source)) {
				// Character is not a digit between 0 and 9
				String message = App.getAppContext().getResources().getString(R.string.pincodeField_a_digit);
				App.showProgressMessage(message);
				return "";
			} else {
				// With four digits already present, further insertions are refused, but deletions
				// still pass.
				if (!source.equals("") && dest.length() > 3) {return "";} // Only 4 digits are allowed
				// dend is the end of the replaced range. Typing "3" after "12" gives dend 2, so
				// pincodeDigits[2] shows "3". Deleting the last char of "123" gives dend 3, so the
				// target becomes 2 and gets the placeholder.
				int target = dend;
				// When deleting, clear the previous position
				String c = "\u2013";
				if(source.toString().equals("")) {
					target--;
					// Deleting from an empty field gives dend 0, and the clamp keeps the index
					// from going to -1.
					if(target < 0) {
						target = 0;
					}
				} else {
					c = String.valueOf(source);
				}
				// Show the digit and animate it
				pincodeDigits[target].setText(c);
				ViewAnimator.pulse(pincodeDigits[target], 0, 1.0f, 1.2f, 150, 0, 1.0f, 200);
				// Returning null keeps the source unchanged, so the hidden field holds the real
				// digits for the watcher.
				return null;
			}
		}
	};

	// Receivers
	private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {@Override public void onReceive(Context context, Intent intent) {
		// In connect mode a disconnect does not close this screen.
		if(checkPin) {
			App.popBackStackTo(null);
		}
	} };

	private BroadcastReceiver pinErrorReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			// Make attempts left visible
			failedAttemptsText.setVisibility(View.VISIBLE);
			// Starting from 3, successive wrong codes show 2, 1 and 0 left, and the third one
			// sends the user back.
			attemptsLeft--;
			// Show number of attempts left
			failedAttemptsText.setText(App.getAppContext().getResources().getString(R.string.attempts_left) + attemptsLeft);
			ViewAnimator.shake(failedAttemptsText);
			if (attemptsLeft == 0) {
				// Attempts depleted: Go back
				onClick(rootView.findViewById(R.id.back));
			}
			// Highlight forgot pincode button
			ViewAnimator.pulse(forgotPinButton, 0, 1.0f, 1.2f, 150, 0, 1.0f, 200);
			// Vibrate
			((Vibrator) App.getAppContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
			// Clear all digits
			pincodeField.setText("");
			pincodeText1.setText("\u2013");
			pincodeText2.setText("\u2013");
			pincodeText3.setText("\u2013");
			pincodeText4.setText("\u2013");
		}
	};

	/**
	 * Called with true in onCreateView and false in onDestroy.
	 */
	private void setReceiversRegistered(boolean registered) {
		if(registered) {
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(disconnectReceiver, new IntentFilter("broadcast-disconnect"));
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(pinErrorReceiver, new IntentFilter("pinError"));
		} else {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(disconnectReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(pinErrorReceiver);
		}
	}

	// Subroutines
	private void bindViews() {
		carNameText = (TextView) rootView.findViewById(R.id.pin_enter_carNameText);
		explanationText = (TextView) rootView.findViewById(R.id.pin_enter_explanationText);
		failedAttemptsText = (TextView) rootView.findViewById(R.id.pin_enter_failedAttemptsText);
		enterPinText = (TextView) rootView.findViewById(R.id.pin_enter_enterPintext);
		pincodeText1 = (TextView) rootView.findViewById(R.id.pin_enter_pincodeText1);
		pincodeText2 = (TextView) rootView.findViewById(R.id.pin_enter_pincodeText2);
		pincodeText3 = (TextView) rootView.findViewById(R.id.pin_enter_pincodeText3);
		pincodeText4 = (TextView) rootView.findViewById(R.id.pin_enter_pincodeText4);
		pincodeField = (EditText) rootView.findViewById(R.id.pin_enter_pincodeField);
		forgotPinButton = (Button) rootView.findViewById(R.id.pin_enter_forgotPinButton);
	}

	/**
	 * Margins are fractions of usable height h and screen width w. For example, with h 1000 the
	 * car name sits 90 + 40 = 130 from the top.
	 */
	private void layoutViews() {
		int h = App.getUsableHeight();
		int w = App.getScreenWidth();

		// Car name
		FrameLayout.LayoutParams flparam = (FrameLayout.LayoutParams) carNameText.getLayoutParams();
		// Each term is truncated to int separately before adding.
		flparam.topMargin = (int) (h * 0.09f) + (int) (h * 0.04);
		carNameText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

		// Explanation
		int bottomPrevious = flparam.topMargin + carNameText.getMeasuredHeight();
		flparam = (FrameLayout.LayoutParams) explanationText.getLayoutParams();
		flparam.topMargin = bottomPrevious + (int) (h * 0.03);

		// Failed attempts
		flparam = (FrameLayout.LayoutParams) failedAttemptsText.getLayoutParams();
		failedAttemptsText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// Centres the text vertically on 35% of h.
		flparam.topMargin = (int)(h*0.35)-failedAttemptsText.getMeasuredHeight()/2;
		failedAttemptsText.setTextColor(Color.RED);

		// Enter pincode text
		enterPinText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		flparam = (FrameLayout.LayoutParams) enterPinText.getLayoutParams(); {
			flparam.topMargin = (int)(h*0.40-enterPinText.getMeasuredHeight()/2);
		}

		// Pincode digits 1-4
		pincodeText1.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		flparam = (FrameLayout.LayoutParams) pincodeText1.getLayoutParams(); {
			// Digit centres are at 27.5%, 42.5%, 57.5% and 72.5% of the width, 15% apart. Every
			// digit uses pincodeText1's measured size; with w 1000 and width 40 the left margins
			// are 255, 405, 555 and 705.
			flparam.leftMargin = (int)(w*0.275)-pincodeText1.getMeasuredWidth()/2;
			flparam.topMargin = (int)(h*0.475)-pincodeText1.getMeasuredHeight()/2;
		}
		flparam = (FrameLayout.LayoutParams) pincodeText2.getLayoutParams(); {
			flparam.leftMargin = (int)(w*0.425)-pincodeText1.getMeasuredWidth()/2;
			flparam.topMargin = (int)(h*0.475)-pincodeText1.getMeasuredHeight()/2;
		}
		flparam = (FrameLayout.LayoutParams) pincodeText3.getLayoutParams(); {
			flparam.leftMargin = (int)(w*0.575)-pincodeText1.getMeasuredWidth()/2;
			flparam.topMargin = (int)(h*0.475)-pincodeText1.getMeasuredHeight()/2;
		}
		flparam = (FrameLayout.LayoutParams) pincodeText4.getLayoutParams(); {
			flparam.leftMargin = (int)(w*0.725)-pincodeText1.getMeasuredWidth()/2;
			flparam.topMargin = (int)(h*0.475)-pincodeText1.getMeasuredHeight()/2;
		}

		// Hidden field receiving user's pincode
		flparam = (FrameLayout.LayoutParams) pincodeField.getLayoutParams(); {
			// h + 100 places the field below the visible area, so only the digit views show while
			// it still takes keyboard input.
			flparam.topMargin = h + 100;
		}

		// Forgot pincode button, below the pincode digits
		bottomPrevious = ((FrameLayout.LayoutParams) pincodeText4.getLayoutParams()).topMargin + pincodeText1.getMeasuredHeight();
		flparam = (FrameLayout.LayoutParams) forgotPinButton.getLayoutParams(); {
			flparam.topMargin = bottomPrevious + (int)(h*0.01);
		}

		// Listener
		forgotPinButton.setOnClickListener(this);
	}

	private void updateExplanation() {
		// In connect mode the explanation keeps the layout's text.
		if(checkPin) {
			explanationText.setText(App.getAppContext().getResources().getString(R.string.passcode_continue));
			explanationText.setTextSize(14);
		}
	}

	private void setupEditorAction() {
		pincodeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Pressing Done before four digits shows a hint; Done is consumed either way,
					// and other actions return false for default handling.
					if(pincodeField.length() < 4) {
						String s1 = App.getAppContext().getResources().getString(R.string.pincodeField_digits);
						App.showProgressMessage(s1);
					}
					return true;
				}
				return false;
			}
		});
	}

	private void readArguments() {
		Bundle args = getArguments();
		// Reset first, so a missing bundle or key means connect mode.
		checkPin = false;
		if(args != null) {
			checkPin = args.getBoolean("checkPin", false);
		}
	}

	private void onPinDelayElapsed() {
		// The state is checked again because it may have left pincode-pending during the delay, in
		// which case nothing happens.
		if(BoosterBluetooth.getConnectionState() == BoosterBluetooth.ConnectionState.connectionStatePincodePending) {
			App.hideProgress();
			App.showProgressMessage(App.getAppContext().getResources().getString(R.string.updateRequirementConnection));
			App.popBackStackTo(null);
			BoosterBluetooth.setConnectionState(BoosterBluetooth.ConnectionState.connectionStateReady);
		}
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.back: {
				App.popBackStackTo(null);
				// When only checking the pincode, just exit
				if(!checkPin) {
					// Connect mode only: bans the booster at App.pinBoosterAddress, named by the
					// header text that onCreateView fills from App.pinDeviceAddress.
					BoosterBluetooth.banBooster(App.pinBoosterAddress, carNameText.getText().toString());
				}
				break;
			}

			case R.id.pin_enter_forgotPinButton: {
				// Recovery goes online, so without a network only a message is shown.
				if (NetworkHelper.isNetworkAvailable()) {
					// Open the pincode recovery page
					App.showFragment(new PinRecoveryFragment(), true, true, null);
				} else {
					// Show message
					String s = App.getAppContext().getResources().getString(R.string.updateRequirementInternet);
					App.showProgressMessage(s);
				}
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Done here once per instance, not per view, so the count survives view recreation.
		attemptsLeft = maxAttempts;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.pin_enter, container, false);
		App.setupTitleBar(rootView, false);
		bindViews();
		layoutViews();

		// Group pincode digits into an array
		pincodeDigits = new TextView[]{pincodeText1,pincodeText2,pincodeText3,pincodeText4};

		// Numeric password input, checked by the watcher and filtered digit by digit
		pincodeField.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
		addPinTextWatcher(pincodeField);
		setupEditorAction();
		pincodeField.setFilters(new InputFilter[]{digitFilter});

		// Attempts left header
		if(attemptsLeft == maxAttempts) {
			failedAttemptsText.setVisibility(View.INVISIBLE);
		} else {
			failedAttemptsText.setText(App.getAppContext().getResources().getString(R.string.attempts_left) + attemptsLeft);
		}

		// Car name header
		carNameText.setText(App.pinDeviceAddress);

		// Arguments
		readArguments();

		// Broadcast receivers for disconnection and wrong pincode
		setReceiversRegistered(true);

		// Explanation text
		updateExplanation();
		rootView.findViewById(R.id.back).setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreateView.
		setReceiversRegistered(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		App.toggleKeyboard(pincodeField, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Shows the keyboard for the hidden field, which is off screen and has no visible tap
		// target.
		App.toggleKeyboard(pincodeField, true);
	}
}
