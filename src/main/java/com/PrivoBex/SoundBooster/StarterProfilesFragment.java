/*
 * Lists the starter profiles that are marked active, plus a fixed sixth row, and highlights the
 * profile in App.starterProfile. A tap asks the booster to change it. Rows start hidden and are
 * revealed according to the stored "activeProfiles" flags, with titles from the stored "titles"
 * list. Receivers registered in onCreateView and removed in onDestroyView keep the highlight in
 * step with the booster. An init broadcast either leaves the screen or rebuilds it.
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
import android.widget.TextView;

import com.insideperformance.insideperformance.insideperformance.R;

public class StarterProfilesFragment extends Fragment implements View.OnClickListener {

    View view;
    /**
     * Throttles the not-connected alert: the first tap shows it, then every third tap shows it
     * again.
     */
    int alertCountdown = 1;
    /**
     * Row number, 1 to 6, of the highlight now visible. It is used both to hide the old highlight
     * and to skip taps on the active row.
     */
    int currentStarter = 1;

    /**
     * All six rows are given the click handler and hidden; showProfileTitles then decides which
     * rows appear.
     */
    private void bindClickListeners(View.OnClickListener clickListener) {
        for (int i = 1; i <= 6; i++) {
            String rowName = "starter_prof" + i;
            int resID = view.getResources().getIdentifier(rowName, "id",
                    getActivity().getPackageName());
            view.findViewById(resID).setOnClickListener(clickListener);
            view.findViewById(resID).setVisibility(View.GONE);
        }
    }

    /**
     * App.starterProfile maps directly to the "starter<n>" highlight id, with no offset. The
     * highlight only moves while connected, and false hides it without forgetting its row.
     */
    private void updateStarterSelection(boolean enableSelection) {

        if (enableSelection) {

            if (BoosterBluetooth.getConnectionState() == BoosterBluetooth.ConnectionState
                    .connectionStateConnected) {
                int resId = view.getResources().getIdentifier("starter" + currentStarter, "id",
                        getActivity().getPackageName());
                view.findViewById(resId).setVisibility(View.GONE);

                resId = view.getResources().getIdentifier("starter" + App.starterProfile, "id",
                        getActivity().getPackageName());
                view.findViewById(resId).setVisibility(View.VISIBLE);

                currentStarter = App.starterProfile;
            }
        } else {
            int resId = view.getResources().getIdentifier("starter" + currentStarter, "id",
                    getActivity().getPackageName());
            view.findViewById(resId).setVisibility(View.GONE);
        }
    }

    /**
     * Row i appears only when flag i-1 is 1, and its label "starter_profil<i>" gets
     * profileTitles[i-1]. Row 6 has no flag or title and is always shown.
     */
    private void showProfileTitles(String[] profileTitles) {

        int[] activeProfiles = PrefsStore.loadIntArray("activeProfiles", 5);
        int resID = 0;
        int idx = 0;
        for (int i = 1; i <= 5; i++) {
            String titleName = "starter_profil" + i;
            String rowName = "starter_prof" + i;
            idx = i - 1;
            if (activeProfiles[idx] == 1) {
                resID = view.getResources().getIdentifier(rowName, "id",
                        getActivity().getPackageName());
                view.findViewById(resID).setVisibility(View.VISIBLE);

                resID = view.getResources().getIdentifier(titleName, "id",
                        getActivity().getPackageName());
                ((TextView) view.findViewById(resID)).setText(profileTitles[idx]);
            }
        }
        resID = view.getResources().getIdentifier("starter_prof6", "id",
                getActivity().getPackageName());
        view.findViewById(resID).setVisibility(View.VISIBLE);
    }

    private void registerReceivers(boolean doRegister) {
        if (doRegister) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                    profileReceiver,
                    new IntentFilter("broadcast-StarterProfil"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                    disconnectReceiver,
                    new IntentFilter("broadcast-disconnect"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                    initReceiver, 
                    new IntentFilter("broadcast-init")); 
        } else {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(profileReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(disconnectReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(initReceiver); 
        }
    }

    private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateStarterSelection(false); //first of all disable highlighted profile
        }
    };
    private BroadcastReceiver initReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BoosterBluetooth.getConnectionState() == BoosterBluetooth.ConnectionState.connectionStateConnected) {
                // Both tests must hold to leave the screen: the changing method must be profile
                // sync, and a profile-sync value of 0 never counts as a match.
                if (App.changingMethod == App.profileSync && App.profileSync != 0) {
                    App.popBackStackTo(null); 
                } else {
                    App.reattachFragment();
                }
            }
        }
    };
    /**
     * A "broadcast-StarterProfil" notice means App.starterProfile changed, so the highlight is
     * moved.
     */
    private BroadcastReceiver profileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateStarterSelection(true);
        }
    };

    @Override
    public void onClick(View v) {
        String idWithName = v.getResources().getResourceName(v.getId());
        String[] textArr = idWithName.split("starter_prof"); // split at starter_prof to get starter profile id
        // For example, "<package>:id/starter_prof6" splits so that its last piece is "6".
        int starter = Integer.parseInt(textArr[textArr.length - 1]);

        BoosterBluetooth.ConnectionState state = BoosterBluetooth.getConnectionState();
        switch (state) {
            case connectionStateEmptyBooster:
                alertCountdown--;
                if (alertCountdown == 0) {
                    App.showProgressMessage(App.getAppContext().getResources().getString(R.string
                            .empty_booster_alert_title));
                    alertCountdown = 3;
                }
                break;
            case connectionStateConnected:
                // Only a row other than the highlighted one sends a packet, offset by 192; for
                // example, row 3 sends 195.
                if (starter != currentStarter) {
                    starter += 192; // base opcode for starter profiles
                    BoosterBluetooth.sendPacketByte(BoosterBluetooth.PacketType.packetTypeStarterProfile,
                            BoosterBluetooth.Opcode.opcodeReadRequest, starter);
                }
                break;
            default: // any other state
                alertCountdown--;
                if (alertCountdown == 0) {
                    App.showProgressMessage(App.getAppContext().getResources().getString(R.string
                            .updateRequirementConnection));
                    alertCountdown = 3;
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.starter_profiles, container, false);
        App.setupTitleBar(view, false);

        bindClickListeners(this);

        // The stored titles are split at "&", and the list is indexed by profile, 0 to 4.
        String[] profileTitles = PrefsStore.getStringArray("titles","&", true);
        showProfileTitles(profileTitles);

        updateStarterSelection(true);
        registerReceivers(true);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        registerReceivers(false); //unregister notifications
    }

}
