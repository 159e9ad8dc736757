/*
 * Network and update checks that read shared app state. One check asks whether the device is
 * online, one keeps a persistent device ID, and one builds the message shown when the Booster
 * cannot be used yet.
 */
package com.PrivoBex.SoundBooster;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.insideperformance.insideperformance.insideperformance.R;

public class NetworkHelper {

	/** Check if the device has a network connection or is establishing one. */
	public static boolean isNetworkAvailable() {
		// Needs a current activity to reach the connectivity service.
		ConnectivityManager connectivityManager = (ConnectivityManager) App.getCurrentActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// A missing active network counts as offline; a connecting one counts as available.
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

	/** Read the device ID from the shared preferences and generate a new ID if none was saved yet. */
	public static int getDeviceId() {
		int id = App.getCurrentActivity().getSharedPreferences("deviceId", Context.MODE_PRIVATE).getInt("deviceId", 0);

		// 0 marks an ID that was never saved, so a new one is made only once per install.
		if (id == 0) {
			// Seconds since the epoch, cast to int.
			id = (int) (System.currentTimeMillis() / 1000);
			// commit writes synchronously, so the ID is saved before it is returned.
			App.getCurrentActivity().getSharedPreferences("deviceId", Context.MODE_PRIVATE).edit().putInt("deviceId", id).commit();
			App.logInfo("new device ID generated: " + id);
		}

		return id;
	}

    public static String getUpdateRequirementMessage(){
        // An empty string means no requirement blocks the action, and callers test for it.
        String messageText = "";
        // The checks run in order and the first match wins: connection state, then protocol
        // version, then firmware version.
        if (BoosterBluetooth.getConnectionState() == BoosterBluetooth.ConnectionState.connectionStateReady) {
            messageText = App.getAppContext().getResources().getString(R.string.updateRequirementConnection);
        }else if(App.protocolVersion.equals("v1.0")){
            messageText = App.getAppContext().getResources().getString(R.string.updateRequirementBLE);
        }else if(App.mainSoftwareVersion.equals(App.getAppContext().getResources().getString(R.string.initSoftwareVersionCar_Name))){
            messageText = App.getAppContext().getResources().getString(R.string.updateRequirementFirmware);
        }
        return messageText;
    }
}
