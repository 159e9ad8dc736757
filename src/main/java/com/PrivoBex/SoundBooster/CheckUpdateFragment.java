/*
 * Shows the revision and car software passed in the fragment arguments and, when an update is
 * offered, a row that starts the download. Tapping that row shows a progress label with the
 * HUDPrepareStatus text. The HUD show listener recognises that text, hides the progress and opens
 * a confirmation dialog. Its yes button sends the start-flash command and shows flash progress at
 * 0. Disconnect, ECU-change and init broadcasts all pop the back stack.
 */
package com.PrivoBex.SoundBooster;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.insideperformance.insideperformance.insideperformance.R;

public class CheckUpdateFragment extends Fragment {

	View view;

	TextView revisionText;
	TextView softwareText;
	TableRow downloadRow;

	void bindViews() {
		revisionText = (TextView) view.findViewById(R.id.revision);
		softwareText = (TextView) view.findViewById(R.id.carSoftware);
		downloadRow = (TableRow) view.findViewById(R.id.DownloadInstall);
	}

	/**
	 * Runs for every HUD shown while it is installed, so it compares the text and reacts only to
	 * the preparing-status label that the download row puts up.
	 */
	private SVProgressHUD.OnShowListener hudListener = new SVProgressHUD.OnShowListener() {
		@Override
		public void onShow(SVProgressHUD hud) {

			if (App.getProgressText()
					.equals(App.getAppContext().getResources()
							.getString(R.string.HUDPrepareStatus))) {
				App.hideProgress();
				showDownloadDialog();
			}
		}
	};

	private void registerReceivers(boolean doRegister) {
		if (doRegister) {
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
					ecuChangedReceiver, 
					new IntentFilter("carECUChanged"));
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(disconnectReceiver,
					new IntentFilter("broadcast-disconnect"));
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
					ecuChangedReceiver, 
					new IntentFilter("broadcast-init"));
		} else {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(ecuChangedReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(disconnectReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(ecuChangedReceiver);
		}
	}

	private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			App.popBackStackTo(null);
		}
	};

	private BroadcastReceiver ecuChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			App.popBackStackTo(null);
		}
	};

	/**
	 * The "ARG_DATA_ID" array holds the revision at index 0, the software at index 1 and the
	 * update flag at index 2; showDownloadDialog also reads the size at index 3.
	 */
	void showUpdateInfo() {
		Bundle args = getArguments();

		String[] updateInfo = args.getStringArray("ARG_DATA_ID");

		revisionText.setText(updateInfo[0]);
		softwareText.setText(updateInfo[1]);

		// Only the exact, case-sensitive "Yes" shows the download row and attaches its click
		// handler; any other value hides the row.
		if (updateInfo[2].equals("Yes")) {
			downloadRow.setVisibility(View.VISIBLE);
			bindDownloadClick();
		} else {
			downloadRow.setVisibility(View.GONE);
		}
	}

	/**
	 * The click does not open the dialog itself. It shows a progress label, and hudListener reacts
	 * to that label by opening the dialog.
	 */
	private void bindDownloadClick() {
		// set click on download row
		downloadRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App.showProgressLabel(App.getAppContext().getResources()
						.getString(R.string.HUDPrepareStatus));
			}
		});
	}

	private void showDownloadDialog() {
		Bundle args = getArguments();
		String[] updateInfo = args.getStringArray("ARG_DATA_ID");
		// The size string is divided by 1000 using integer division, so "154321" is shown as 154
		// KB. A non-numeric string throws NumberFormatException.
		int size = Integer.valueOf(updateInfo[3]) / 1000;

		AlertDialog.Builder alert = new AlertDialog.Builder(
				new ContextThemeWrapper(this.getActivity(),
						R.style.DialogCustom));
		alert.setTitle(App.getAppContext().getResources()
				.getString(R.string.update_available_titel));
		alert.setMessage(App.getAppContext().getResources()
				.getString(R.string.update_available_msg_download_size)
				+ size
				+ "KB"
				+ "\n\n"
				+ App.getAppContext().getResources()
						.getString(R.string.you_sure_question_msg));
		alert.setCancelable(true);

		alert.setPositiveButton(
				App.getAppContext().getResources().getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						BoosterBluetooth.sendPacketByte(
								BoosterBluetooth.PacketType.packetTypeFlash,
								BoosterBluetooth.Opcode.opcodeWriteRequest, Constants.startFlashCommand);
						// Flash progress is shown at 0 as soon as the start command is sent.
						App.showFlashProgress(0);
					}
				});
		alert.setNegativeButton(
				App.getAppContext().getResources()
						.getString(R.string.cancel_in_alert), null);
		alert.show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.check_update, container, false);
		bindViews();
		App.setupTitleBar(view, false);
		showUpdateInfo();
		// The listener must be in place before the download row can be tapped, or the dialog would
		// never open.
		App.setProgressHudListener(hudListener);
		registerReceivers(true);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		registerReceivers(false);
		// The HUD listener is cleared only while this fragment is still current, so a listener set
		// by a newer current fragment is left in place.
		if (App.getCurrentFragment() instanceof CheckUpdateFragment) {
			App.setProgressHudListener(null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Hides any progress HUD still showing whenever the screen comes back to the foreground.
		App.hideProgress();
	}
}
