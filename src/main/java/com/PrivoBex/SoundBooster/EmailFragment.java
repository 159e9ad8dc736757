/*
 * Collects an email address for the pin setup. On the keyboard's Done action it validates the
 * address and opens PinConfirmationFragment, passing the email together with the pin code and
 * change flag taken from this fragment's own arguments. onCreateView runs readArguments and then
 * layoutViews, which both positions the views and assigns emailField, so the input type and editor
 * listener can only be set after it. The soft keyboard is shown on resume and hidden on pause.
 */
package com.PrivoBex.SoundBooster;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.insideperformance.insideperformance.insideperformance.R;

public class EmailFragment extends Fragment {

	View rootView;
	private EditText emailField;
	/**
	 * Static, so pinCode and changePin are shared by all instances and keep the last values read
	 * when a later instance gets no arguments.
	 */
	private static String pinCode;
	private static boolean changePin;
	
	private boolean isValidEmail(String email) {
		// Null or empty input fails before the pattern check.
		if(TextUtils.isEmpty(email))
			return false;
		else 
			return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
	
	private boolean setupEditorActionListener(final boolean isEnabled) {
			
		emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			   
			@Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		       
				// isEnabled is captured when the listener is created; onCreateView passes true.
				if(actionId == EditorInfo.IME_ACTION_DONE && isEnabled) {
		    	   if(isValidEmail(emailField.getText().toString())) {
		    		   PinConfirmationFragment fragment = new PinConfirmationFragment();
		    		   Bundle args = new Bundle();
		    		   args.putString("email", emailField.getText().toString());
		    		   args.putString("pinCode", pinCode);
		    		   args.putBoolean("changePin", changePin);
		    		   fragment.setArguments(args);
		    		   App.showFragment(fragment, true, true, null);		    		   
	   			   } 
		    	   else {
		    		   // An invalid address only shows a status message; the field and its text
		    		   // stay as they are.
		    		   App.showProgressMessage(App.getAppContext().getResources().getString(R.string.email_not_valid_status));
		    	   }
		       
		       } 
				// Returns true for every action, including ones other than Done, so each is
				// reported as handled.
				return true;
		    }
		});
		return true;
	}
	
	private void readArguments() {
		Bundle args = getArguments();
		if(args != null) {
			// Missing keys fall back to pin "0000" and false.
			pinCode = args.getString("pinCode", "0000");
			changePin = args.getBoolean("changePin", false);
		}
	}
	
	private void layoutViews() {
		int height = App.getUsableHeight();
		int width = App.getScreenWidth();
		
		TextView explanationText = (TextView) rootView.findViewById(R.id.email_explanationText);
		FrameLayout.LayoutParams explanationParams = (FrameLayout.LayoutParams) explanationText.getLayoutParams();
		// A fixed 150 px is added to 9% of the usable height, so at a height of 1000 the
		// explanation's top margin is 240.
		float explanationTextTopMargin = 0.09f * height + 150;
		explanationParams.topMargin = (int) explanationTextTopMargin;
		
		TextView noteText = (TextView) rootView.findViewById(R.id.email_noteText);
		FrameLayout.LayoutParams noteParams = (FrameLayout.LayoutParams) noteText.getLayoutParams();
		explanationText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// The note sits 50 px below the explanation's measured bottom, e.g. 240 + 100 + 50 = 390
		// for a 100 px tall explanation.
		noteParams.topMargin = (int) (explanationTextTopMargin + explanationText.getMeasuredHeight() + 50);
		
		noteText.setTextColor(Color.RED);
		
		TextView enterEmailText = (TextView) rootView.findViewById(R.id.email_enterEmailText);
		enterEmailText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		FrameLayout.LayoutParams enterEmailParams = (FrameLayout.LayoutParams) enterEmailText.getLayoutParams();
		// Subtracting half the measured height centres the prompt on 42.5% of the height, just as
		// the field below is centred on 50%.
		enterEmailParams.topMargin = (int) (0.425 * height - (enterEmailText.getMeasuredHeight() / 2));
		
		emailField = (EditText) rootView.findViewById(R.id.emailField);
		FrameLayout.LayoutParams emailFieldParams = (FrameLayout.LayoutParams) emailField.getLayoutParams();
		emailField.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		emailFieldParams.topMargin = (int) (0.50f * height) - (emailField.getMeasuredHeight() / 2);
		
		// Two thirds of the screen width, e.g. 720 px on a 1080 px screen.
		emailFieldParams.width = (int) (width / 1.5);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.pin_email, container, false);
		readArguments();
		App.setupTitleBar(rootView, false);
		layoutViews();
		emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		setupEditorActionListener(true);	
		
		// When changing a pin that has been set up before.
		if(changePin) {
			emailField.setText(App.pinEmail);
			// Puts the cursor after the prefilled address.
			emailField.setSelection(emailField.getText().length());
		}
		
		return rootView;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		App.toggleKeyboard(emailField, false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		App.toggleKeyboard(emailField, true);
	}
	
}
