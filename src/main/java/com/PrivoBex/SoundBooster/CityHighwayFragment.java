/*
 * Shows three city/highway buttons, sends the chosen mode to the Booster over Bluetooth, and marks
 * the active mode by showing one of the "cityN" views. The mode comes from App.cityHighwayMode,
 * which is zero-based, while currentCity is one-based. Local broadcasts drive the marker:
 * "broadcast-highway" redraws it, "broadcast-disconnect" hides it, and "broadcast-init" pops back
 * or reattaches the fragment. The receivers are registered in onCreateView and unregistered in
 * onDestroyView, so they exist only while the view does.
 */
package com.PrivoBex.SoundBooster;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.insideperformance.insideperformance.insideperformance.R;

public class CityHighwayFragment extends Fragment implements View.OnClickListener{

    View rootView;
    /**
     * Starts at 1, so the first click without a usable connection shows the alert; after that it
     * resets to 3, so every third click shows it.
     */
    int alertCountdown = 1;
    /**
     * The one-based number of the "cityN" view that is currently visible.
     */
    int currentCity = 1;

    private void bindClickListeners(View.OnClickListener listener){
        for (int i = 1; i <= 3; i++) {
            String resourcename = "CH" + i;
            // Buttons are looked up by their resource names CH1 to CH3, so the layout must define
            // all three ids.
            int resID = rootView.getResources().getIdentifier(resourcename, "id", getActivity().getPackageName());
            rootView.findViewById(resID).setOnClickListener(listener);
        }
    }

    private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCityHighlight(false);
        }
    };

    private BroadcastReceiver initReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(BoosterBluetooth.getConnectionState() == BoosterBluetooth.ConnectionState.connectionStateConnected) {
                if(App.cityHighwayMode == -1){
                    // A mode of -1 means the connected Booster has no city/highway mode, so the
                    // fragment is left.
                    App.popBackStackTo(null);
                }else{
                    App.reattachFragment();
                }
            }
        }
    };

    private BroadcastReceiver highwayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCityHighlight(true);
        }
    };

    private void updateCityHighlight(boolean enableSelection){
        if(enableSelection) {
            // With selection enabled, nothing changes unless connected.
            if(BoosterBluetooth.getConnectionState() == BoosterBluetooth.ConnectionState.connectionStateConnected){
                int resID = rootView.getResources().getIdentifier("city"+currentCity, "id", getActivity().getPackageName());
                rootView.findViewById(resID).setVisibility(View.GONE);

                resID = rootView.getResources().getIdentifier("city"+(App.cityHighwayMode+1), "id", getActivity().getPackageName());
                rootView.findViewById(resID).setVisibility(View.VISIBLE);
                // Example: currentCity 1 and mode 2 hide city1, show city3 and set currentCity to
                // 3.
                currentCity = App.cityHighwayMode+1;
            }

        }else {
            // Hides the marker but keeps currentCity, so the next highway broadcast hides the same
            // view before showing the new one.
            int resID = rootView.getResources().getIdentifier("city"+currentCity, "id", getActivity().getPackageName());
            rootView.findViewById(resID).setVisibility(View.GONE);
        }
    }

    private void registerReceivers(boolean register){
        if(register){
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(highwayReceiver, new IntentFilter("broadcast-"+"highway"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(disconnectReceiver, new IntentFilter("broadcast-disconnect"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(initReceiver, new IntentFilter("broadcast-init"));
        }else{
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(highwayReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(disconnectReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(initReceiver);
        }
    }

    @Override
    public void onClick(View v) {
        String[] splitted = v.getResources().getResourceName(v.getId()).split("CH");
        // Takes the digits after the last "CH" in the full resource name, so a name ending in
        // "CH2" gives 2.
        int highway = Integer.parseInt(splitted[splitted.length-1]);
        switch (BoosterBluetooth.getConnectionState()){
            case connectionStateEmptyBooster:
                alertCountdown--;

                if(alertCountdown==0) {
                    App.showProgressMessage(App.getAppContext().getResources().getString(R.string.empty_booster_alert_title));
                    alertCountdown = 3;
                }
                break;
            case connectionStateConnected:
                // Clicking the mode that is already shown sends nothing.
                if(highway != currentCity) {
                    highway += 208;
                    // The value sent is the button number plus 207: CH2 sends 209.
                    BoosterBluetooth.sendPacketByte(BoosterBluetooth.PacketType.packetTypeCityHighwayMode, BoosterBluetooth.Opcode.opcodeReadRequest, (highway - 1));
                }
                break;

            default:
                alertCountdown--;

                if(alertCountdown==0) {
                    App.showProgressMessage(App.getAppContext().getResources().getString(R.string.updateRequirementConnection));
                    alertCountdown = 3;
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.city_highway, container, false);
        App.setupTitleBar(rootView, false);

        bindClickListeners(this);
        updateCityHighlight(true);
        registerReceivers(true);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        registerReceivers(false);
    }

}
