/*
 * Collects a new four-digit PIN on the shared pin entry layout and, once the fourth digit is in,
 * opens EmailFragment with that PIN and the changePin flag taken from this fragment's arguments.
 * The input filter runs before each edit reaches the field: it drops non-digits, pastes and a
 * fifth digit, and copies each accepted key into one of four digit views. The text watcher runs
 * after the edit and checks the length. Both read pincodeField and pincodeDigits, so they only
 * work once onCreateView has set those fields. The keyboard is shown in onResume and hidden in
 * onPause.
 */
package com.PrivoBex.SoundBooster;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.insideperformance.insideperformance.insideperformance.R;

/**
 * Takes a new 4-digit pincode and passes it, with changePin, to EmailFragment. Uses the
 * pincode entry layout of PinEnterFragment.
 */
public class PinSetFragment extends Fragment {

	View rootView;
	EditText pincodeField;
	/**
	 * One view per PIN position, indexes 0 to 3. The filter writes position dend into this array,
	 * and it rejects a fifth digit, so four entries are enough.
	 */
	TextView[] pincodeDigits;
	boolean changePin;

	// Opens the email screen once four digits have been entered
	private void addPinTextWatcher(EditText editText) {
		editText.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every change, deletions included. For typed input the filter keeps
				// the length from going past 4, so this fires when the fourth digit lands.
				if(pincodeField.length() == 4) {
					EmailFragment fragment = new EmailFragment();
					Bundle args = new Bundle();
					args.putString("pinCode", pincodeField.getText().toString());
					args.putBoolean("changePin", changePin);
					fragment.setArguments(args);
					App.showFragment(fragment, true, true, null);
				}
			}
		});
	}

	// Accepts single digits, at most four, and mirrors each one into the pincode digit views
	private InputFilter digitFilter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// Any source whose end index is above 1 is replaced with nothing, so a pasted string
			// is dropped whole and only single keystrokes get through.
			if (end > 1) {return "";}
			// An empty source means a deletion, so it skips this digit check.
			if (source.length() > 0 && !"0123456789".contains(source)) {
				App.showProgressMessage(App.getAppContext().getResources().getString(R.string.pincodeField_a_digit));
				return "";
			}
			// When dest already holds four characters, a further typed digit is refused.
			if (source.length() > 0 && dest.length() > 3) {return "";}
			// When deleting, clear the previous position
			int target = source.length() == 0 ? Math.max(dend - 1, 0) : dend;
			// Example: typing the second digit gives dest "1" and dend 1, so box 1 shows it.
			// Deleting that digit gives dstart 1 and dend 2, so target is 1 and that box returns
			// to a dash.
			pincodeDigits[target].setText(source.length() == 0 ? "\u2013" : source);
			ViewAnimator.pulse(pincodeDigits[target], 0, 1.0f, 1.2f, 150, 0, 1.0f, 200);
			// Returning null keeps the edit unchanged, so the field text stays in step with the
			// digit views.
			return null;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.pin_enter, container, false);
		App.setupTitleBar(rootView, false);
		// A missing arguments bundle and a missing key both give false.
		changePin = getArguments() != null && getArguments().getBoolean("changePin", false);

		((TextView) rootView.findViewById(R.id.pin_enter_explanationText)).setText(R.string.set_passcode_alert);
		// Setting a PIN has no attempt count and no forgot option, so these parts of the shared
		// layout are hidden.
		rootView.findViewById(R.id.pin_enter_failedAttemptsText).setVisibility(View.INVISIBLE);
		rootView.findViewById(R.id.pin_enter_forgotPinButton).setVisibility(View.INVISIBLE);

		pincodeField = (EditText) rootView.findViewById(R.id.pin_enter_pincodeField);
		pincodeDigits = new TextView[]{
				(TextView) rootView.findViewById(R.id.pin_enter_pincodeText1),
				(TextView) rootView.findViewById(R.id.pin_enter_pincodeText2),
				(TextView) rootView.findViewById(R.id.pin_enter_pincodeText3),
				(TextView) rootView.findViewById(R.id.pin_enter_pincodeText4)};
		// The password variation masks the digits in the field itself, while the separate digit
		// views show what was typed.
		pincodeField.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
		addPinTextWatcher(pincodeField);
		// The watcher is added first and the filter second. For each edit the filter still acts
		// before the text changes and the watcher after it.
		pincodeField.setFilters(new InputFilter[]{digitFilter});
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		App.toggleKeyboard(pincodeField, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		App.toggleKeyboard(pincodeField, true);
	}
}
