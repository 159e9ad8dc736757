/*
 * Shows the chosen pin and email, sends them over BoosterBluetooth when Set is tapped, and waits
 * for a local "broadcast-init" broadcast as the result. On that broadcast, unless the user
 * cancelled, it stores pin and email in App, pops back to "PinSet", and 200 ms later shows a
 * success message and sends "broadcast-init" again. Cancel pops back and, when not changing a pin,
 * sends a pairing write request with no data 100 ms later. The receiver is registered in
 * onCreateView and unregistered in onDestroy.
 */
package com.PrivoBex.SoundBooster;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.insideperformance.insideperformance.insideperformance.R;

public class PinConfirmationFragment extends Fragment implements View.OnClickListener {

	View rootView;
	TextView pinCodeText, emailText;
	/**
	 * Static, so it is shared by all instances and keeps the last value read when a later instance
	 * gets no arguments.
	 */
	private static boolean changePin;
	boolean cancelled;
	
	private void setReceiverRegistered(boolean registered) {
		if(registered)
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resultReceiver, new IntentFilter("broadcast-init"));
		else
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resultReceiver);
	}
	
	private BroadcastReceiver resultReceiver = new BroadcastReceiver()
	{
	      @Override
	      public void onReceive(Context context, Intent intent)
	      {
	    	  
	    	  // ignored once the pin setup has been canceled
	    	  if(!cancelled) {
	    	  
	    		  // The pin is stored in boosterPin and the email in pinEmail.
	    		  // EmailFragment prefills its field from pinEmail when changing a pin.
	    		  App.boosterPin = pinCodeText.getText().toString();
			      App.pinEmail = emailText.getText().toString();
			     
			      App.popBackStackTo("PinSet");
			      // changePin picks the wording: changed_successfully when changing an existing
			      // pin, set_successfully otherwise.
			      final String message = changePin ? App.getAppContext().getResources().getString(R.string.changed_successfully) : App.getAppContext().getResources().getString(R.string.set_successfully);
			      
	    		  // The message and the follow-up broadcast run 200 ms after the back stack pop.
	    		  emailText.postDelayed( new Runnable() {
	    			  
		    		public void run() {
		    			App.showProgressDone(message);
		            	Intent intent = new Intent("broadcast-init");
		                LocalBroadcastManager.getInstance(App.getCurrentActivity()).sendBroadcast(intent);
		    		}
	    		  }, 200);
	    	
	    	  }
		        
	      }
	};   
	
	private void readArguments() {
		Bundle args = getArguments();
		if(args != null) {
			changePin = args.getBoolean("changePin", false);
			// Writes into pinCodeText and emailText, so layoutViews must have assigned them first;
			// missing keys fall back to "0000" and a sample address.
			pinCodeText.setText(args.getString("pinCode", "0000"));
			emailText.setText(args.getString("email" ,"example@example.com"));
		}
	}
	
	/**
	 * Stacks the data view, explanation and title note top-down, each 7% of the usable height below
	 * the bottom of the previous one, and the note 8 px below the title note. At a height of 1000
	 * the data view's top margin is 90 + 70 = 160.
	 */
	private void layoutViews() {
		int top = 0;
		int screenHeight = App.getUsableHeight();
		
		FrameLayout dataView = (FrameLayout) rootView.findViewById(R.id.pin_conf_dataView);
		FrameLayout.LayoutParams dataViewParams = (FrameLayout.LayoutParams) dataView.getLayoutParams();
		// The 9% and 7% parts are each truncated to int separately.
		dataViewParams.topMargin = (int) (0.09f * screenHeight) + (int) (0.07*screenHeight);
		// An UNSPECIFIED spec makes getMeasuredHeight give the natural height regardless of the
		// parent.
		dataView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		top = dataViewParams.topMargin + dataView.getMeasuredHeight();
		
		TextView explanationText = (TextView) rootView.findViewById(R.id.pin_conf_explanationText);
		FrameLayout.LayoutParams explanationParams = (FrameLayout.LayoutParams) explanationText.getLayoutParams();
		explanationParams.topMargin = top + (int)(0.07*screenHeight);
		explanationText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		top = explanationParams.topMargin + explanationText.getMeasuredHeight();
		
		TextView titleNoteText = (TextView) rootView.findViewById(R.id.pin_conf_titleNoteText);
		FrameLayout.LayoutParams titleNoteParams = (FrameLayout.LayoutParams) titleNoteText.getLayoutParams();
		titleNoteParams.topMargin = top + (int)(0.07*screenHeight);
		titleNoteText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		top = titleNoteParams.topMargin + titleNoteText.getMeasuredHeight();
		
		titleNoteText.setTextColor(Color.RED);
		
		TextView noteText = (TextView) rootView.findViewById(R.id.pin_conf_noteText);
		FrameLayout.LayoutParams noteParams = (FrameLayout.LayoutParams) noteText.getLayoutParams();
		noteParams.topMargin = top + 8;
		noteText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		
		noteText.setTextColor(Color.RED);
		
		Button setButton = (Button) rootView.findViewById(R.id.pin_conf_setPinButton);
		FrameLayout.LayoutParams setButtonParams = (FrameLayout.LayoutParams) setButton.getLayoutParams();
		setButton.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// Centres the button on 75% of the usable height; at a height of 1000 with a 100 px
		// button, the top margin is 750 - 50 = 700.
		setButtonParams.topMargin = (int) (0.75 * screenHeight) - (setButton.getMeasuredHeight() / 2);
		setButton.setOnClickListener(this);
		
		Button cancelButton = (Button) rootView.findViewById(R.id.pin_conf_cancelButton);
		FrameLayout.LayoutParams cancelButtonParams = (FrameLayout.LayoutParams) cancelButton.getLayoutParams();
		cancelButton.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// Same centring at 85%, so the cancel button sits below Set.
		cancelButtonParams.topMargin = (int) (0.85 * screenHeight) - (cancelButton.getMeasuredHeight() / 2);	
		cancelButton.setOnClickListener(this);
		
		// Assigned last, after all layout work; readArguments depends on these two fields.
		pinCodeText = (TextView) rootView.findViewById(R.id.pin_conf_pincodeText);
		emailText = (TextView) rootView.findViewById(R.id.pin_conf_emailText);
	}
	
	@Override
	public void onClick(View v) {
		
		switch(v.getId()) {
		
			case R.id.pin_conf_setPinButton:
				String message = pinCodeText.getText().toString() + emailText.getText().toString();
				BoosterBluetooth.sendPacketBytes(BoosterBluetooth.PacketType.packetTypePairing, BoosterBluetooth.Opcode.opcodeWriteRequest, message.getBytes());
				break;
			case R.id.pin_conf_cancelButton:
				App.popBackStackTo("PinSet");
				
				if(!changePin) {
					// Runs 100 ms after the back stack pop, and only for a first-time setup.
					emailText.postDelayed( new Runnable() {
		    		public void run() {
		    				BoosterBluetooth.sendPacket(BoosterBluetooth.PacketType.packetTypePairing, BoosterBluetooth.Opcode.opcodeWriteRequest);
		    			}
					}, 100);
				}
				// makes the result receiver ignore further broadcasts
				cancelled = true;
				break;
		
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.pin_confirmation, container, false);
		App.setupTitleBar(rootView, false);
		layoutViews();
		readArguments();
		// Registered once the views exist, since the receiver reads pinCodeText and emailText.
		setReceiverRegistered(true);
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		setReceiverRegistered(false);
	}

}
