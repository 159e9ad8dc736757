/*
 * Lists up to eight changing methods whose names come from preferences, highlights the one the
 * booster reports, and asks the booster to switch when a row is tapped. onCreateView hides every
 * row and reveals one per stored name. It then marks the active method and registers three local
 * broadcast receivers, which onDestroyView unregisters. App.changingMethod holds the device value,
 * and subtracting 112 turns it into the 1-based row number used in the "cmrow<n>" and "change<n>"
 * ids. A tap only sends a packet when the booster is connected; otherwise it drives a throttled
 * alert.
 */
package com.PrivoBex.SoundBooster;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.insideperformance.insideperformance.insideperformance.R;

public class ChangingMethodFragment extends Fragment implements View.OnClickListener {

    View view;
    /**
     * Counts taps made while the booster is not connected. Starting at 1 makes the first such tap
     * show the alert, and the reset to 3 makes every third tap after that show it again.
     */
    int alertCountdown = 1;
    /**
     * 1-based row whose "change<n>" highlight is currently visible, so the next update knows which
     * highlight to hide before showing the new one.
     */
    int currentMethod = 1;

    /**
     * Resolves the ids cmrow1 to cmrow8 by name, so the layout must define all eight. Each row
     * starts hidden, and showMethodNames reveals only the rows that have a name.
     */
    private void bindClickListeners(View.OnClickListener clickListener) {
        for (int i = 1; i <= 8; i++) {
            String rowName = "cmrow" + i;
            int resID = view.getResources().getIdentifier(rowName, "id",
                    getActivity().getPackageName());
            view.findViewById(resID).setOnClickListener(clickListener);
            view.findViewById(resID).setVisibility(View.GONE);
        }
    }

    /**
     * With true and a connected booster, moves the highlight from currentMethod to the row derived
     * from App.changingMethod; for example, 115 becomes "change3". With true and no connection
     * nothing changes. With false the current highlight is hidden but currentMethod is kept, so a
     * later true call hides that same view before showing the new one.
     */
    private void updateMethodSelection(boolean enableSelection) {

        if (enableSelection) {

            if (BoosterBluetooth.getConnectionState() == BoosterBluetooth.ConnectionState
                    .connectionStateConnected) {
                int resId = view.getResources().getIdentifier("change" + currentMethod, "id",
                        getActivity().getPackageName());
                view.findViewById(resId).setVisibility(View.GONE);

                resId = view.getResources().getIdentifier("change" + (App.changingMethod - 112), "id",
                        getActivity().getPackageName());
                view.findViewById(resId).setVisibility(View.VISIBLE);

                currentMethod = App.changingMethod - 112;
            }
        } else {
            int resId = view.getResources().getIdentifier("change" + currentMethod, "id",
                    getActivity().getPackageName());
            view.findViewById(resId).setVisibility(View.GONE);
        }
    }

    /**
     * Row i is shown and its label "ch<i>" gets methodNames[i-1]. Only as many rows as there are
     * names become visible, and more than eight names would look up ids the layout lacks.
     */
    private void showMethodNames(String[] methodNames) {

        int resID = 0;
        int idx = 0;
        for (int i = 1; i <= methodNames.length; i++) {
            String labelName = "ch" + i;
            String rowName = "cmrow" + i;
            idx = i - 1;
            resID = view.getResources().getIdentifier(rowName, "id",
                    getActivity().getPackageName());
            view.findViewById(resID).setVisibility(View.VISIBLE);

            resID = view.getResources().getIdentifier(labelName, "id",
                    getActivity().getPackageName());
            ((TextView) view.findViewById(resID)).setText(methodNames[idx]);
        }
    }

    /**
     * Register and unregister use the same three receiver instances, so each true call must be
     * matched by one false call.
     */
    private void registerReceivers(boolean doRegister) {
        if (doRegister) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                    methodReceiver,
                    new IntentFilter("broadcast-cm"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                    disconnectReceiver,
                    new IntentFilter("broadcast-disconnect"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                    initReceiver,
                    new IntentFilter("broadcast-init"));
        } else {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(methodReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(disconnectReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(initReceiver);
        }
    }

    private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateMethodSelection(false); //first of all disable highlighted method
        }
    };
    /**
     * When the booster reports init while connected, the fragment is reattached so its rows and
     * highlight are rebuilt from the freshly stored method list.
     */
    private BroadcastReceiver initReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BoosterBluetooth.getConnectionState() == BoosterBluetooth.ConnectionState.connectionStateConnected) {
                App.reattachFragment();
            }
        }
    };
    /**
     * A "broadcast-cm" notice means App.changingMethod changed, so the highlight is moved to match
     * it.
     */
    private BroadcastReceiver methodReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            updateMethodSelection(true);
        }
    };

    @Override
    public void onClick(View v) {
        String idWithName = v.getResources().getResourceName(v.getId());
        // A resource name such as "<package>:id/cmrow4" splits into pieces whose last one is "4",
        // the row number.
        String[] textArr = idWithName.split("cmrow"); // split at cmrow to get method id
        int method = Integer.parseInt(textArr[textArr.length - 1]);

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
                // Tapping the row that is already active sends nothing. Tapping row 2 while
                // another method is active sends 2 + 112 = 114.
                if (method != App.changingMethod - 112) {
                    method += 112; // base opcode for method change
                    BoosterBluetooth.sendPacketByte(BoosterBluetooth.PacketType.packetTypeChangingMethod, BoosterBluetooth.Opcode.opcodeReadRequest, method);

                    // Five flags, one per profile, where 1 marks a profile as active for the new
                    // method.
                    int[] activeProfiles = PrefsStore.loadIntArray("activeProfiles", 5);
                    // For the profile-sync method the stored flags are replaced: the first
                    // App.profileCount profiles are active and the rest are inactive.
                    if (method == App.profileSync)
                    {
                        activeProfiles = new int[]{0,0,0,0,0};
                        for(int i = 0; i<App.profileCount; i++) {
                            activeProfiles[i] = 1;
                        }
                    }
                    // App.currentProfile is 1-based, hence the -1. When it is inactive under the
                    // new method, the first active profile is requested instead.
                    if (activeProfiles[App.currentProfile-1] != 1) { // current profile is not in ActiveProfiles in new method. first ActiveProfiles profile in new method will be set
                        App.logInfo("current profile is not ActiveProfiles in new method. first ActiveProfiles profile in new method will be set");
                        for (int i = 0; i<5; i++) {
                            if (activeProfiles[i] == 1) {
                                // A 200 ms pause separates the method packet from the profile
                                // packet; it runs on the thread that handles the click.
                                SystemClock.sleep(200);
                                // Profile index i is requested as 101 + i, so the first profile (i
                                // = 0) is sent as 101.
                                BoosterBluetooth.sendPacketByte(BoosterBluetooth.PacketType.packetTypeProfileData,
                                        BoosterBluetooth.Opcode.opcodeReadRequest, 101 + i);
                                break;
                            }
                        }
                    }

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
        view = inflater.inflate(R.layout.changing_method, container, false);
        App.setupTitleBar(view, false);

        // The stored method list is split at "&" and its names are localized before the rows are
        // filled.
        String[] methodNames = PrefsStore.getStringArray("changingMethodsList","&", true);
        methodNames = ByteConverter.localizeNames(methodNames);
        bindClickListeners(this);
        showMethodNames(methodNames);
        // The rows must exist and be filled before the highlight is placed, and the receivers are
        // registered last so no broadcast arrives before the view is ready.
        updateMethodSelection(true);
        registerReceivers(true);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        registerReceivers(false); //unregister notifications
    }

}
