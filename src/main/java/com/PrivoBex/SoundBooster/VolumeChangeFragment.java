/*
 * Offers two volume modes, highlights the one in App.volumeSettingMode, and asks the booster to
 * switch when the other one is tapped. The clickable rows are "Volume1" and "Volume2", while the
 * highlights are the lowercase "volume1" and "volume2". Receivers registered in onCreateView and
 * removed in onDestroyView keep the highlight in step with the booster. On an init broadcast the
 * screen is left when the mode is -1 and rebuilt otherwise.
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

public class VolumeChangeFragment extends Fragment implements View.OnClickListener {

    View view;
    /**
     * Throttles the not-connected alert: the first tap shows it, then every third tap shows it
     * again.
     */
    int alertCountdown = 1;
    /**
     * 1-based number of the highlighted mode. Taps on this row send nothing.
     */
    int currentVolume = 1;

    /**
     * Only the two capitalised row ids get the click handler; unlike the other selection screens,
     * no row is hidden here.
     */
    private void bindClickListeners(View.OnClickListener clickListener) {
        for (int i = 1; i <= 2; i++) {
            String targetName = "Volume" + i;
            int resID = view.getResources().getIdentifier(targetName, "id",
                    getActivity().getPackageName());
            view.findViewById(resID).setOnClickListener(clickListener);
        }
    }

    /**
     * App.volumeSettingMode is zero-based: mode 0 shows "volume1" and mode 1 shows "volume2".
     * With true, nothing changes unless connected; with false, the highlight is hidden.
     */
    private void updateVolumeSelection(boolean enableSelection) {

        if (enableSelection) {

            if (BoosterBluetooth.getConnectionState() == BoosterBluetooth.ConnectionState
                    .connectionStateConnected) {
                int resId = view.getResources().getIdentifier("volume" + currentVolume, "id",
                        getActivity().getPackageName());
                view.findViewById(resId).setVisibility(View.GONE);

                resId = view.getResources().getIdentifier("volume" + (App.volumeSettingMode + 1), "id",
                        getActivity().getPackageName());
                view.findViewById(resId).setVisibility(View.VISIBLE);

                // Stored 1-based to match the row numbers parsed in onClick.
                currentVolume = App.volumeSettingMode + 1;
            }
        } else {
            int resId = view.getResources().getIdentifier("volume" + currentVolume, "id",
                    getActivity().getPackageName());
            view.findViewById(resId).setVisibility(View.GONE);
        }
    }

    private void registerReceivers(boolean doRegister) {
        if (doRegister) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                    volumeReceiver,
                    new IntentFilter("broadcast-VCBD"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                    disconnectReceiver,
                    new IntentFilter("broadcast-disconnect"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                    initReceiver,
                    new IntentFilter("broadcast-init"));
        } else {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(volumeReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(disconnectReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(initReceiver);
        }
    }

    private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateVolumeSelection(false); //first of all disable highlighted volume profile
        }
    };
    private BroadcastReceiver initReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BoosterBluetooth.getConnectionState() == BoosterBluetooth.ConnectionState.connectionStateConnected) {
                // A mode of -1 pops the back stack instead of rebuilding the screen.
                if (App.volumeSettingMode == -1) {
                    App.popBackStackTo(null);
                } else {
                    App.reattachFragment();
                }

            }
        }
    };
    private BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            updateVolumeSelection(true);
        }
    };

    @Override
    public void onClick(View v) {
        String idWithName = v.getResources().getResourceName(v.getId());
        // For example, "<package>:id/Volume2" splits so that its last piece is "2".
        String[] textArr = idWithName.split("Volume"); // split at Volume to get Volume profile number
        int volume = Integer.parseInt(textArr[textArr.length - 1]);

        BoosterBluetooth.ConnectionState state = BoosterBluetooth.getConnectionState();
        switch (state) {
            case connectionStateEmptyBooster:
                alertCountdown--;
                if (alertCountdown == 0) {
                    App.showProgressMessage(App.getAppContext().getResources().getString(R.string.empty_booster_alert_title));
                    alertCountdown = 3;
                }
                break;
            case connectionStateConnected:
                if (volume != currentVolume) {
                    // The value sent is row + 221 - 1, so row 1 sends 221 and row 2 sends 222.
                    volume += 221; // base opcode for volume change
                    BoosterBluetooth.sendPacketByte(BoosterBluetooth.PacketType.packetTypeVolumeSetting, BoosterBluetooth.Opcode.opcodeReadRequest, volume - 1);
                }
                break;
            default: // any other state
                alertCountdown--;
                if (alertCountdown == 0) {
                    App.showProgressMessage(App.getAppContext().getResources().getString(R.string.updateRequirementConnection));
                    alertCountdown = 3;
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.volume_change, container, false);
        App.setupTitleBar(view, false);

        bindClickListeners(this);
        // The highlight is placed once the click handlers are in place, and the receivers are
        // registered afterwards.
        updateVolumeSelection(true);
        registerReceivers(true);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        registerReceivers(false); //unregister notifications
    }

}
