/*
 * Shows a six-digit PIN entry screen that asks the booster to unlock a function for the ID shown
 * above the digits. Keystrokes go into an EditText placed off screen, and its InputFilter copies
 * each digit onto one of six visible labels. When the field reaches six characters, the text
 * watcher sends a function-unlock packet over BoosterBluetooth, built from the shown code and the
 * PIN. Local broadcasts drive the rest: a PIN error spends one attempt stored in PrefsStore and
 * clears the entry, a resend repeats the packet, and a disconnect leaves the screen.
 */
package com.PrivoBex.SoundBooster;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.insideperformance.insideperformance.insideperformance.R;

public class PincodeFragment extends Fragment 
{
	View rootView;
	TextView codeView;
	TextView attemptsText;
	EditText pinField;
	/**
	 * The six digit labels in screen order, indexed by the edit position the filter receives;
	 * assigned in onCreateView before the filter is installed, so the filter never sees it null.
	 */
	TextView[] pinDigits;
	TextView digitOne;
	TextView digitTwo;
	TextView digitThree;
	TextView digitFour;
	TextView digitFive;
	TextView digitSix;
	/**
	 * Remaining unlock attempts, loaded from the functionUnlockLeftAttempts preference and written
	 * back after every PIN error.
	 */
	int leftAttempts = 0;
	
	/**
	 * Accepts only single digits and mirrors each accepted edit onto the matching label; returning
	 * null lets the EditText apply the edit unchanged, while returning an empty string drops it.
	 */
	private InputFilter digitFilter = new InputFilter()
    {
		private String digits = "0123456789";

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
			// Input of more than one character, such as a paste, is dropped whole.
			if (end > 1)
			{
				return "";
			}

	        // A non-digit character is dropped and a hint message is shown.
	        if (!source.equals("")  && !digits.contains(""+source))
            {
            	App.showProgressMessage(App.getAppContext().getResources().getString(R.string.pincodeField_a_digit));
        	    return ""; 
    	 	}

	        // A dest that already holds six characters means the PIN is full, so further digits
	        // are dropped; deletions still pass because their source is empty.
	        if (!source.equals("")  && dest.length()>5)
            {
        	    return ""; 
    	 	}

	        String insertedText;

	        // a deletion resets the slot of the digit just before the cursor
	        if (source.toString().equals("") || source.toString() == null)
	        {
	        	// For a deletion, dend is the end of the removed range, so dend - 1 is the slot of
	        	// the removed digit; e.g. deleting the third digit gives dend 3 and slot 2. The
	        	// clamp to 0 covers an empty deletion at the start.
	        	int replDigit = dend - 1;
	        	if (replDigit < 0)
	        	{
	        		replDigit = 0;
	        	}
	        	
		        // The en dash marks an empty slot; it is the same placeholder the PIN error
		        // handler restores.
		        pinDigits[replDigit].setText("\u2013");
	        	ViewAnimator.pulse(pinDigits[replDigit], 0, 1.0f, 1.2f, 150, 0, 1.0f, 200);
	        	return null;
	        }
	        else
	        {
		        insertedText = String.valueOf(source);
	        }
        	
 	        // For an insertion, dend equals the cursor position, so typing into a field holding
 	        // "12" writes the new digit to slot 2; the length check above keeps dend at 5 or less.
 	        pinDigits[dend].setText(insertedText);
        	ViewAnimator.pulse(pinDigits[dend], 0, 1.0f, 1.2f, 150, 0, 1.0f, 200);	
        	return null;
    	}
    };
	
	/**
	 * Looks up the views that layoutViews, the listeners and the receivers use, so it must run
	 * first in onCreateView.
	 */
	private void bindViews()
	{
		codeView = (TextView)rootView.findViewById(R.id.diagnose_enterCode_code);
		attemptsText = (TextView)rootView.findViewById(R.id.diagnose_enterCode_failed_attempts);        
		pinField = (EditText)rootView.findViewById(R.id.pin_enter_pincodeField);
		digitOne = (TextView)rootView.findViewById(R.id.pin_enter_pincodeText1);
		digitTwo = (TextView)rootView.findViewById(R.id.pin_enter_pincodeText2);
		digitThree = (TextView)rootView.findViewById(R.id.pin_enter_pincodeText3);
		digitFour = (TextView)rootView.findViewById(R.id.pin_enter_pincodeText4);
		digitFive = (TextView)rootView.findViewById(R.id.pin_enter_pincodeText5);
		digitSix = (TextView)rootView.findViewById(R.id.pin_enter_pincodeText6);
	}
	
	/**
	 * Sends the unlock request as soon as the sixth digit lands; by then the filter has already
	 * accepted the edit.
	 */
	private void addPinWatcher(EditText editText)
	{
		editText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Only an edit that leaves exactly six characters sends a request; a deletion from
				// six to five does not.
				if (pinField.length() == 6)
				{
					sendUnlockRequest();
				}
			}
		});		
	}
	
	/**
	 * Registers or removes all three local receivers; onCreateView registers and onDestroyView
	 * unregisters, so each view registers once and unregisters once.
	 */
	private void registerReceivers(boolean register)
	{
		if (register)
		{
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(disconnectReceiver, new IntentFilter("broadcast-disconnect"));
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(pinErrorReceiver, new IntentFilter("pinError"));	
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resendReceiver, new IntentFilter("passResend"));    			
		}
		else
		{
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(disconnectReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(pinErrorReceiver);	
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resendReceiver); 
		}
	}
	
	/**
	 * Positions the views by fractions of the usable screen height and width. The upper text
	 * blocks stack: each top margin starts from the measured bottom edge of the block above it, so
	 * measure(0,0) must run before its height is read.
	 */
	private void layoutViews()
	{
		int screenHeight = App.getUsableHeight();
		int screenWidth = App.getScreenWidth();
		
		TextView textView = (TextView)rootView.findViewById(R.id.diagnose_enterCode_text);
		FrameLayout.LayoutParams textParams = (FrameLayout.LayoutParams)textView.getLayoutParams();
		// With a usable height of 1000 the text starts at 90 + 60 = 150 pixels.
		textParams.topMargin = (int)(screenHeight*0.09f)+(int)(screenHeight*0.06);
		textView.measure(0,0); 
	    int textBottomEdge = textParams.topMargin + textView.getMeasuredHeight();
		
		TextView yourIDTitle = (TextView)rootView.findViewById(R.id.diagnose_enterCode_yourIDTitle);
		FrameLayout.LayoutParams idTitleParams = (FrameLayout.LayoutParams)yourIDTitle.getLayoutParams();
		idTitleParams.topMargin = textBottomEdge+(int)(screenHeight*0.05);
	    yourIDTitle.measure(0,0); 
		int titleBottomEdge = idTitleParams.topMargin + yourIDTitle.getMeasuredHeight();
		
		FrameLayout.LayoutParams codeParams = (FrameLayout.LayoutParams)codeView.getLayoutParams();
		codeParams.topMargin = titleBottomEdge+(int)(screenHeight*0.01);
		
		FrameLayout.LayoutParams attemptsParams = (FrameLayout.LayoutParams)attemptsText.getLayoutParams();
		attemptsText.measure(0,0); 
		attemptsParams.topMargin = (int)(screenHeight*0.375)-attemptsText.getMeasuredHeight()/2;
		attemptsText.setTextColor(Color.RED);

		TextView enterText = (TextView)rootView.findViewById(R.id.diagnose_enterCode_enterText);
		FrameLayout.LayoutParams enterTextParams = (FrameLayout.LayoutParams)enterText.getLayoutParams();
		enterTextParams.topMargin = (int)(screenHeight*0.425);

		FrameLayout.LayoutParams digitOneParams = (FrameLayout.LayoutParams)digitOne.getLayoutParams();
		digitOne.measure(0,0);
		// The labels are centred at 25, 35, 45, 55, 65 and 75 percent of the width, and all six
		// use the first label's measured size; e.g. a width of 1080 and a 40-pixel label put the
		// first label's left edge at 270 - 20 = 250.
		digitOneParams.leftMargin = (int)(screenWidth*0.25)-digitOne.getMeasuredWidth()/2;
		digitOneParams.topMargin = (int)(screenHeight*0.525)-digitOne.getMeasuredHeight()/2;

		FrameLayout.LayoutParams digitTwoParams = (FrameLayout.LayoutParams)digitTwo.getLayoutParams();
		digitTwoParams.leftMargin = (int)(screenWidth*0.35)-digitOne.getMeasuredWidth()/2;
		digitTwoParams.topMargin = (int)(screenHeight*0.525)-digitOne.getMeasuredHeight()/2;

		FrameLayout.LayoutParams digitThreeParams = (FrameLayout.LayoutParams)digitThree.getLayoutParams();
		digitThreeParams.leftMargin = (int)(screenWidth*0.45)-digitOne.getMeasuredWidth()/2;
		digitThreeParams.topMargin = (int)(screenHeight*0.525)-digitOne.getMeasuredHeight()/2;

		FrameLayout.LayoutParams digitFourParams = (FrameLayout.LayoutParams)digitFour.getLayoutParams();
		digitFourParams.leftMargin = (int)(screenWidth*0.55)-digitOne.getMeasuredWidth()/2;
		digitFourParams.topMargin = (int)(screenHeight*0.525)-digitOne.getMeasuredHeight()/2;

		FrameLayout.LayoutParams digitFiveParams = (FrameLayout.LayoutParams)digitFive.getLayoutParams();
		digitFiveParams.leftMargin = (int)(screenWidth*0.65)-digitOne.getMeasuredWidth()/2;
		digitFiveParams.topMargin = (int)(screenHeight*0.525)-digitOne.getMeasuredHeight()/2;		

		FrameLayout.LayoutParams digitSixParams = (FrameLayout.LayoutParams)digitSix.getLayoutParams();
		digitSixParams.leftMargin = (int)(screenWidth*0.75)-digitOne.getMeasuredWidth()/2;
		digitSixParams.topMargin = (int)(screenHeight*0.525)-digitOne.getMeasuredHeight()/2;

		// the real input field is pushed off screen; only the digit labels are shown
		FrameLayout.LayoutParams pinFieldParams = (FrameLayout.LayoutParams)pinField.getLayoutParams();
		pinFieldParams.topMargin = screenHeight+100;
	}
	
	/**
	 * Handles the keyboard's Done key: with fewer than six digits it shows a hint, and with six
	 * the watcher has already sent the request. Returning true marks the action as handled, so the
	 * default Done behaviour is skipped.
	 */
	private void setEditorListener()
	{
	    pinField.setOnEditorActionListener(new TextView.OnEditorActionListener() 
	    {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	        {
	            boolean handled = false;
	            
	            if (actionId == EditorInfo.IME_ACTION_DONE)
	            {
	        		if (pinField.length() < 6)
	        		{
	        			App.showProgressMessage(App.getAppContext().getResources().getString(R.string.pincodeField_digits_6));
	        		}
	        		
	                handled = true;
	            }
	            
	            return handled;
	        }
	    });		
	}

	/**
	 * On the disconnect broadcast the screen is left through App.popBackStackTo(null).
	 */
	private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			App.popBackStackTo(null);
		}
	};

	/**
	 * Each wrong PIN costs one attempt, saved at once so the count survives leaving the screen. At
	 * zero the saved function-unlock ID is reset to 0 and the screen is left. The phone then
	 * vibrates, and the field and all six labels are cleared for a new try.
	 */
	private BroadcastReceiver pinErrorReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			attemptsText.setVisibility(View.VISIBLE);
			leftAttempts--;
			attemptsText.setText(App.getAppContext().getResources().getString(R.string.attempts_left)+leftAttempts);
			ViewAnimator.shake(attemptsText);
	    	// E.g. 3 attempts left become 2, shown as the attempts-left text followed by 2.
	    	PrefsStore.setIntPref(leftAttempts, "functionUnlockLeftAttempts");   	
			
			if (leftAttempts == 0)
			{
				PrefsStore.setIntPref(0, "functionUnlockSavedId");   	
				App.popBackStackTo(null);
			}
			
	        Vibrator v = (Vibrator)App.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
	        v.vibrate(300);
	        pinField.setText("");
	        digitOne.setText("\u2013");
		    digitTwo.setText("\u2013");
		    digitThree.setText("\u2013");
		    digitFour.setText("\u2013");
		    digitFive.setText("\u2013");
		    digitSix.setText("\u2013");
		}	
	};
	
	/**
	 * Repeats the unlock request with the PIN still in the field.
	 */
	private BroadcastReceiver resendReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			sendUnlockRequest();
		}
	};
	
	/**
	 * Shows the "id" argument zero-padded to at least four digits, e.g. 42 becomes "0042"; longer
	 * IDs stay as they are.
	 */
	private void showCode()
	{
		String code = String.valueOf(getArguments().getInt("id"));

		while (code.length() < 4) 
		{
			code = "0"+code;
		}
		
		codeView.setText(code);
	}
	
	/**
	 * Builds a 10-byte payload from the shown code's bytes followed directly by the PIN's bytes,
	 * using the default charset. E.g. code "0042" and PIN "123456" fill bytes 0 to 3 and 4 to 9.
	 */
	private void sendUnlockRequest()
	{
        byte[] code = codeView.getText().toString().getBytes();
        byte[] pin = pinField.getText().toString().getBytes();      
        byte[] packet = new byte[10];
        
        System.arraycopy(code, 0, packet, 0, code.length);
        System.arraycopy(pin, 0, packet, code.length, pin.length);
		BoosterBluetooth.sendPacketBytes(BoosterBluetooth.PacketType.packetTypeFunctionUnlock, BoosterBluetooth.Opcode.opcodeReadRequest, packet);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.function_unlock, container, false);           
		App.setupTitleBar(rootView, false);

		bindViews();
		layoutViews();
		showCode();
		leftAttempts = PrefsStore.getIntPref("functionUnlockLeftAttempts", true);		

		// A count of 0 or 10 hides the attempts text; any other count is shown.
		if (leftAttempts == 0 || leftAttempts == 10)
		{
			attemptsText.setVisibility(View.INVISIBLE);
		}
		else
		{
			attemptsText.setText(App.getAppContext().getResources().getString(R.string.attempts_left)+leftAttempts);
		}
		
		pinDigits = new TextView[] {digitOne, digitTwo, digitThree, digitFour, digitFive, digitSix};
		// A numeric password input type masks the hidden field and brings up a number keyboard.
		pinField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		addPinWatcher(pinField);
		setEditorListener();
		pinField.setFilters(new InputFilter[]{digitFilter});	

  		registerReceivers(true);
		return rootView;
	}

	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
		registerReceivers(false);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// The keyboard is hidden on pause and shown again on resume, so it follows the fragment's
		// visibility.
		App.toggleKeyboard(pinField, false);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		App.toggleKeyboard(pinField, true);
	}
}
