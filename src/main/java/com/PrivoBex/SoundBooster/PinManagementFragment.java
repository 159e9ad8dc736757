/*
 * Shows a switch for whether a pincode is set, read from App.boosterPin, and a row for changing
 * it. Turning the switch on opens PinSetFragment. Turning it off asks for confirmation: OK sends a
 * pairing write request and Cancel puts the switch back. The screen closes on a disconnect
 * broadcast or when onResume finds the connection ready.
 */
package com.PrivoBex.SoundBooster;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;

import com.insideperformance.insideperformance.insideperformance.R;

public class PinManagementFragment extends Fragment implements View.OnClickListener {

	View rootView;
	Switch pinSwitch;
	TextView changePinText;
	TableRow changePinRow;

	// Receivers
	private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			// Any disconnect closes this screen whatever the switch state.
			App.popBackStackTo(null);
		}
	};

	// Subroutines
	private void bindViews() {
		pinSwitch = (Switch) rootView.findViewById(R.id.pinSwitch);
		pinSwitch.setOnClickListener(this);
		changePinText = (TextView) rootView.findViewById(R.id.change_pin);
		changePinRow = (TableRow) rootView.findViewById(R.id.pincodeChangeRow);
		changePinRow.setOnClickListener(this);
	}

	/**
	 * Only the text colour changes; the row keeps its click listener.
	 */
	private void setChangePinTextEnabled(boolean enabled) {
		if(enabled) {
			changePinText.setTextColor(Color.BLACK);
		} else {
			changePinText.setTextColor(Color.GRAY);
		}
	}

	private void updatePinSwitch() {
		// A null pin means no pincode, so the switch is off.
		if(App.boosterPin == null) {
			pinSwitch.setChecked(false);
		} else {
			pinSwitch.setChecked(true);
		}
	}

	private void setReceiverRegistered(boolean registered) {
		if(registered) {
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(disconnectReceiver, new IntentFilter("broadcast-disconnect"));
		} else {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(disconnectReceiver);
		}
	}

	private void showRemovePinDialog() {
		// Posts to the current activity's UI thread before hiding progress and building the
		// dialog.
		App.getCurrentActivity().runOnUiThread(new Runnable() {
			public void run() {
				App.hideProgress();
				new AlertDialog.Builder(new ContextThemeWrapper(App.getCurrentActivity(), R.style.DialogCustom))
						.setTitle(App.getAppContext().getResources().getString(R.string.pincode_updated_title))
						.setMessage(App.getAppContext().getResources().getString(R.string.remove_pincode_warning))
						.setPositiveButton(App.getAppContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Only OK sends the pairing write request, and it keeps the switch
								// off.
								BoosterBluetooth.sendPacket(BoosterBluetooth.PacketType.packetTypePairing, BoosterBluetooth.Opcode.opcodeWriteRequest);
								pinSwitch.setChecked(false);
							}
						})
						.setNegativeButton(App.getAppContext().getResources().getString(R.string.cancel_in_alert), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The click had already unchecked the switch and greyed the text,
								// so Cancel restores both.
								pinSwitch.setChecked(true);
								setChangePinTextEnabled(true);
							}
						})
						.setCancelable(false)
						.show();
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.pinSwitch: {
				// isChecked already reflects the new state after the click toggled it.
				if (!pinSwitch.isChecked()) {
					// Ask before removing the pincode
					showRemovePinDialog();
				} else {
					// Add pin
					App.showFragment(new PinSetFragment(), true, true, "PinSet");
				}

				// Show the change row's text as enabled or greyed out
				setChangePinTextEnabled(pinSwitch.isChecked());
				break;
			}

			case R.id.pincodeChangeRow: {
				Fragment child = new PinSetFragment();
				Bundle bundle = new Bundle();
				bundle.putBoolean("changePin", true);
				child.setArguments(bundle);

				// Uses the same fragment and tag as adding a pincode; only the "changePin"
				// argument differs.
				App.showFragment(child, true, true, "PinSet");
				break;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.pin_management, container, false);
		App.setupTitleBar(rootView, false);
		bindViews();

		// Broadcast receiver for disconnection
		setReceiverRegistered(true);

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		setReceiverRegistered(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Close fragment when the connection state is back to ready
		if(BoosterBluetooth.getConnectionState() == BoosterBluetooth.ConnectionState.connectionStateReady) {
			App.popBackStackTo(null);
		}
		// Re-read on every resume so the switch follows any change made in PinSetFragment.
		updatePinSwitch();
		setChangePinTextEnabled(pinSwitch.isChecked());
	}
}
