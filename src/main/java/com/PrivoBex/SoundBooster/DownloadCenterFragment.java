/*
 * Shows the download-center screen: version labels for the app, booster firmware and hardware,
 * Bluetooth protocol, car software and ECU, plus buttons for update check, car selection, reset,
 * diagnostics and support. The version labels are refilled whenever a connection, init or
 * ECU-change broadcast arrives. Update check, car selection and the function-unlock check do not
 * start from onClick: onClick shows a progress HUD with a specific label, and hudStatusListener,
 * installed in onResume, picks the action from that label when the HUD appears. The support button
 * runs a function-unlock flow that keeps an id and a timestamp in PrefsStore, opens a PIN screen,
 * and reveals the download-center buttons once a "pinIsOk" broadcast arrives. Receivers are
 * registered in onCreate and removed in onDestroy, so they outlive any one view.
 */
package com.PrivoBex.SoundBooster;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.insideperformance.insideperformance.insideperformance.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DownloadCenterFragment extends Fragment implements View.OnClickListener {
    Button technicalSupportButton;
    Button diagnosticButton;

    TextView carNameLabel;
    TextView appVersionLabel;
    TextView firmwareLabel;
    TextView hardwareLabel;
    TextView bluetoothLabel;
    TextView carSoftwareLabel;
    TextView ecuLabel;

    View rootView;
    View checkUpdateButton;
    View selectCarButton;
    View resetButton;
    /**
     * Container for the download-center buttons. It and technicalSupportButton are switched as
     * alternatives, with one visible and the other invisible.
     */
    View downloadCenterButtons;

    /**
     * Set via App.setProgressHudListener in onResume. The action is chosen by comparing
     * App.getProgressText() with the exact label strings onClick shows, so those strings must stay
     * distinct.
     */
    private SVProgressHUD.OnShowListener hudStatusListener = new SVProgressHUD.OnShowListener() {
        @Override
        public void onShow(SVProgressHUD hud) {
            // Update-check branch. The network check runs only when the requirement message is
            // empty; a non-empty message skips it and the checker starts anyway.
            if(App.getProgressText().equals(App.getAppContext().getResources().getString(R.string.HUDCheckUpdateStatus))) {
                if (NetworkHelper.getUpdateRequirementMessage().equals("")) {
                    if (!NetworkHelper.isNetworkAvailable()) {
                        App.showProgressMessage(App.getAppContext().getResources().getString(R.string.updateRequirementInternet));
                        return;
                    }
                }
                new UpdateChecker(getActivity()).execute("checkUpdate");
            }
            else if(App.getProgressText().equals(App.getAppContext().getResources().getString(R.string.HUDSelectCarStatus))) {
                // Car selection always needs a network. Without one, the internet message replaces
                // the HUD and nothing starts.
                if (!NetworkHelper.isNetworkAvailable()) {
                    App.showProgressMessage(App.getAppContext().getResources().getString(R.string.updateRequirementInternet));
                    return;
                }
                new UpdateChecker(getActivity()).execute("selectNewCar");
            }
            else if(App.getProgressText().equals(App.getAppContext().getResources().getString(R.string.HUDCheckFunctionUnlockStatus))) {
                // Timestamp saved by pinOkReceiver after a correct PIN; it is compared below with
                // the server's current time.
                String dateStored = PrefsStore.getStringPref("functionUnlockTimestamp", false);
                try {
                    @SuppressLint("SimpleDateFormat")
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    UpdateChecker updateChecker = new UpdateChecker(getActivity());
                            updateChecker.execute("getFunctionUnlockValidationData");
                            // The result is read as "number&timestamp", with the timestamp in
                            // yyyy-MM-dd HH:mm:ss. A missing part or bad format throws and lands
                            // in the catch, which only logs.
                            String result = (String) updateChecker.get();
                            String[] splettedStrings = result.split("&");

                            int vailidation = Integer.valueOf(splettedStrings[0]);
                            Date currentTimestampDate = dateFormat.parse(splettedStrings[1]);
                            Date savedTimestampDate = dateFormat.parse(dateStored);

                            // Millisecond difference between the server time and the saved time.
                            long diff = currentTimestampDate.getTime() - savedTimestampDate.getTime();
                            // Integer division truncates. For example, a gap of 95,400,000 ms
                            // gives 26 hours, and with a validation of 24 the unlock expires.
                            // Exactly 24 hours against 24 still counts as valid.
                            long elapedHours = diff / (60 * 60 * 1000);

                            App.logInfo("elapedHours " + elapedHours + " validation: " + vailidation);

                            App.hideProgress();
                            // Expired: the saved id and timestamp are cleared and the booster is
                            // asked for its function-unlock data again. Still valid: the
                            // download-center buttons replace the support button.
                            if (elapedHours > vailidation) {
                                PrefsStore.setIntPref(0,"functionUnlockSavedId");
                                PrefsStore.setStringPref(null,"functionUnlockTimestamp");
                                BoosterBluetooth.sendPacket(BoosterBluetooth.PacketType.packetTypeFunctionUnlock, BoosterBluetooth.Opcode.opcodeReadRequest);
                            } else {
                                downloadCenterButtons.setVisibility(View.VISIBLE);
                                technicalSupportButton.setVisibility(View.INVISIBLE);
                            }
                } catch (Exception e) {
                    App.logInfo("Exception " + e);
                }
            }
        }
    };

    /**
     * refreshInfoReceiverAlt serves both "carECUChanged" and "broadcast-init", and
     * refreshInfoReceiver serves "broadcast-disconnect". All three actions only refill the version
     * labels.
     */
    private void registerReceivers(boolean register) {
        if (register) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshInfoReceiverAlt, new IntentFilter("carECUChanged"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshInfoReceiver, new IntentFilter("broadcast-disconnect"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshInfoReceiverAlt, new IntentFilter("broadcast-init"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(functionUnlockReceiver, new IntentFilter("functionUnlockId"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(pinOkReceiver, new IntentFilter("pinIsOk"));
        } else {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshInfoReceiverAlt);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshInfoReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshInfoReceiverAlt);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(functionUnlockReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(pinOkReceiver);
        }
    }

    private BroadcastReceiver refreshInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateVersionInfo();
        }
    };

    private BroadcastReceiver refreshInfoReceiverAlt = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateVersionInfo();
        }
    };

    /**
     * Opens the PIN screen for an unlock id. The id comes from the "id" extra, defaulting to 0. A
     * stored id is kept once set: only while the stored id is 0 does this save the new one and
     * reset the attempt count to 10. onClick also sends this action with the stored id to reopen
     * the PIN screen.
     */
    private BroadcastReceiver functionUnlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int savedId = intent.getIntExtra("id", 0);
            if (PrefsStore.getIntPref("functionUnlockSavedId", true) == 0) {
                PrefsStore.setIntPref(savedId, "functionUnlockSavedId");
                PrefsStore.setIntPref(10, "functionUnlockLeftAttempts");
            }
            Fragment fragment = new PincodeFragment();
            Bundle bundle = new Bundle();
            // The PIN screen gets the id from this intent, not the value read back from
            // PrefsStore.
            bundle.putInt("id", savedId);
            fragment.setArguments(bundle);
            App.showFragment(fragment, true, true, null);
        }
    };

    /**
     * Acts only when the PIN screen is current. It pops the back stack, then after a 50 ms delay
     * fetches the validation data, saves its timestamp part and clears the saved id. With a
     * timestamp stored and the id at 0, the next support tap goes through the HUD expiry check.
     */
    private BroadcastReceiver pinOkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (App.getCurrentFragment() instanceof PincodeFragment) {
                App.popBackStackTo(null);
                Handler handle = new Handler();
                handle.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        @SuppressLint("SimpleDateFormat")
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        try {
                            UpdateChecker updateChecker = new UpdateChecker(getActivity());
                            updateChecker.execute("getFunctionUnlockValidationData");
                            String result = (String) updateChecker.get();
                            String[] splettedStrings = result.split("&");

                            // Index 1 is the timestamp half of the "number&timestamp" result;
                            // hudStatusListener later reads it back as dateStored.
                            PrefsStore.setStringPref(splettedStrings[1], "functionUnlockTimestamp");
                            PrefsStore.setIntPref(0,"functionUnlockSavedId");
                        } catch (Exception e) {
                            App.logInfo("Exception " + e);
                        }
                        // Placed after the catch, so the buttons are revealed even when the fetch
                        // or parse fails.
                        downloadCenterButtons.setVisibility(View.VISIBLE);
                        technicalSupportButton.setVisibility(View.INVISIBLE);
                    }
                }, 50);
            }
        }
    };

    /**
     * Refills every version label from App and BoosterBluetooth state. An empty booster hides the
     * check-update button. Protocol "v1.0" shows a fixed placeholder for most rows and the
     * installed app's versionName; other protocols show the version values held in App.
     */
    private void updateVersionInfo() {
        if (BoosterBluetooth.getConnectionState() == BoosterBluetooth.ConnectionState.connectionStateEmptyBooster)
            checkUpdateButton.setVisibility(View.INVISIBLE);
        else
            checkUpdateButton.setVisibility(View.VISIBLE);
        if (App.protocolVersion.equals("v1.0")) {
            carSoftwareLabel.setText(App.getAppContext().getResources().getString(R.string.dlcenter_app_version) 					            + App.getAppContext().getResources().getString(R.string.infoWhenBLEv1));
            hardwareLabel.setText(App.getAppContext().getResources().getString(R.string.dlcenter_booster_hardware) 		                    + App.getAppContext().getResources().getString(R.string.infoWhenBLEv1));
            firmwareLabel.setText(App.getAppContext().getResources().getString(R.string.dlcenter_booster_firmware) 		                    + App.getAppContext().getResources().getString(R.string.infoWhenBLEv1));

            try {
                // Reads versionName from this app's own package; a NameNotFoundException shows the
                // error string instead.
                appVersionLabel.setText(App.getAppContext().getResources().getString(R.string.dlcenter_app_version_name) + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);}
            catch (PackageManager.NameNotFoundException e) {
                appVersionLabel.setText(App.getAppContext().getResources().getString(R.string.dlcenter_app_version_catch_error));
                e.printStackTrace();
            }

            bluetoothLabel.setText(App.getAppContext().getResources().getString(R.string.dlcenter_ble_module_software) 		                + App.protocolVersion);
            ecuLabel.setText(App.getAppContext().getResources().getString(R.string.dlcenter_external_module) 						            + App.getAppContext().getResources().getString(R.string.infoWhenBLEv1));
            // A single space instead of a car name on the "v1.0" path.
            carNameLabel.setText( " " );
        }

        else {
            // Outside "v1.0", this row uses the app-version label but shows App.bootloaderVersion.
            appVersionLabel.setText(App.getAppContext().getResources().getString(R.string.dlcenter_app_version) 					            + App.bootloaderVersion);
            // Shows "v0.0" only when the diag version still equals the initSoftwareVersionCar_Name
            // resource and the booster is not ready; otherwise it shows App.diagSoftwareVersion.
            firmwareLabel.setText((App.diagSoftwareVersion.equals(App.getAppContext().getResources().getString(R.string.initSoftwareVersionCar_Name)))
                    && (BoosterBluetooth.getConnectionState() != BoosterBluetooth.ConnectionState.connectionStateReady)
                    ? App.getAppContext().getResources().getString(R.string.dlcenter_booster_firmware) + "v0.0"
                    : App.getAppContext().getResources().getString(R.string.dlcenter_booster_firmware) + App.diagSoftwareVersion);
            // On an empty booster, the hardware, car-software and car-name rows show the
            // empty-booster title instead of a version.
            hardwareLabel.setText(BoosterBluetooth.getConnectionState() == BoosterBluetooth.ConnectionState.connectionStateEmptyBooster
                    ? App.getAppContext().getResources().getString(R.string.dlcenter_booster_hardware) + App.getAppContext().getResources().getString(R.string.empty_booster_alert_title)
                    : App.getAppContext().getResources().getString(R.string.dlcenter_booster_hardware) + App.ecuSoftwareVersion);
            bluetoothLabel.setText(App.getAppContext().getResources().getString(R.string.dlcenter_ble_module_software) 		                 + App.protocolVersion);
            carSoftwareLabel.setText(BoosterBluetooth.getConnectionState()  == BoosterBluetooth.ConnectionState.connectionStateEmptyBooster
                    ? App.getAppContext().getResources().getString(R.string.dlcenter_car_software) + App.getAppContext().getResources().getString(R.string.empty_booster_alert_title)
                    : App.getAppContext().getResources().getString(R.string.dlcenter_car_software) + App.bootSoftwareVersion);
            ecuLabel.setText(App.getAppContext().getResources().getString(R.string.dlcenter_external_module) 						         + App.carEcuName);
            carNameLabel.setText(BoosterBluetooth.getConnectionState() == BoosterBluetooth.ConnectionState.connectionStateEmptyBooster
                    ? App.getAppContext().getResources().getString(R.string.empty_booster_alert_title)
                    : App.mainSoftwareVersion);
        }
    }
    /**
     * Compares the app_name resource with two fixed names. On a match, the support button replaces
     * the download-center buttons and the support title is set; for any other name the layout
     * stays as inflated.
     */
    private void showSupportButton() {

        if (App.getAppContext().getResources().getString(R.string.app_name).equals("Active-Sound") || App.getAppContext().getResources().getString(R.string.app_name).equals("MS-RT")) {
            downloadCenterButtons.setVisibility(View.INVISIBLE);
            technicalSupportButton.setVisibility(View.VISIBLE);

            TextView supportText = (TextView) rootView.findViewById(R.id.supportText);
            supportText.setText(App.getAppContext().getResources().getString(R.string.support_title));
        }
    }

    /**
     * Asks for confirmation before a reset. Yes repeats onClick's requirement and network checks,
     * so conditions are checked again when the user confirms. It then sets the reset update step,
     * sends the start-flash command and shows flash progress at 0.
     */
    private void showResetDialog() {
        AlertDialog.Builder resetDialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogCustom));
        resetDialog
                .setTitle(App.getAppContext().getResources().getString(R.string.reset_software_alert_title))
                .setMessage(App.getAppContext().getResources().getString(R.string.reset_alert_msg))
                .setPositiveButton(App.getAppContext().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String requirementMessage = NetworkHelper.getUpdateRequirementMessage();
                        // Passes when the requirement message is empty or is exactly the firmware
                        // requirement; any other message is shown and stops the reset.
                        if (!requirementMessage.equals("") && !requirementMessage.equals(App.getAppContext().getResources().getString(R.string.updateRequirementFirmware))) {
                            App.showProgressMessage(requirementMessage);
                            return;
                        }
                        if (!NetworkHelper.isNetworkAvailable()) {
                            App.showProgressMessage(App.getAppContext().getResources().getString(R.string.updateRequirementInternet));
                            return;
                        }
                        BoosterBluetooth.setUpdateStep(BoosterBluetooth.UpdateStep.softwareUpdateReset);
                        BoosterBluetooth.sendPacketByte(BoosterBluetooth.PacketType.packetTypeFlash, BoosterBluetooth.Opcode.opcodeWriteRequest, Constants.startFlashCommand);
                        App.showFlashProgress(0);
                    }
                })
                .setNegativeButton(App.getAppContext().getResources().getString(R.string.cancel_in_alert), null);

        resetDialog.show();
    }


    /**
     * Looks up all labels and buttons in rootView, so it must follow inflation. All five buttons
     * route to this fragment's onClick.
     */
    public void bindViews() {


        carNameLabel = 				(TextView) 	rootView.findViewById(R.id.carNameLabel);
        checkUpdateButton = 							rootView.findViewById(R.id.checkUpdateButton);
        selectCarButton = 								rootView.findViewById(R.id.selectNewCarButton);
        resetButton = 									rootView.findViewById(R.id.resetButton);
        appVersionLabel = 			(TextView)  		rootView.findViewById(R.id.softwareVersionApp);
        firmwareLabel = 			(TextView)  		rootView.findViewById(R.id.softwareVersionSoundboosterFW);
        hardwareLabel = 			(TextView)  		rootView.findViewById(R.id.softwareVersionSoundbooserHW);
        bluetoothLabel = 			(TextView)  		rootView.findViewById(R.id.softwareVersionBletooth);
        carSoftwareLabel = 			(TextView)  		rootView.findViewById(R.id.softwareVersionCarSW);
        ecuLabel = 					(TextView)			rootView.findViewById(R.id.softwareVersionCurrentECU);
        diagnosticButton =          (Button)            rootView.findViewById(R.id.diagnosticButton);
        technicalSupportButton =    (Button)            rootView.findViewById(R.id.technicalSupportButton);
        downloadCenterButtons =                         rootView.findViewById(R.id.downloadCenterButtons);

        checkUpdateButton.			setOnClickListener(this);
        selectCarButton.			setOnClickListener(this);
        resetButton.				setOnClickListener(this);
        diagnosticButton.           setOnClickListener(this);
        technicalSupportButton.     setOnClickListener(this);

    }

    /**
     * Sizes views as fractions of the usable height. For 1000 px: the car name top is 150; the car
     * image is 150 high, 540 wide and 330 from the top; the button block top is 557; both buttons
     * are 55 high; and the support button top is 622.
     */
    public void layoutViews() {
        final int usableHeight = App.getUsableHeight();

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)carNameLabel.getLayoutParams();
        layoutParams.topMargin = (int) (usableHeight * 0.15);

        layoutParams = (FrameLayout.LayoutParams)rootView.findViewById(R.id.carImage).getLayoutParams();
        layoutParams.height = (int) (usableHeight * 0.15);
        layoutParams.width = (int) (usableHeight * 0.15 * 3.6);
        layoutParams.topMargin = (int) (usableHeight * 0.33);

        layoutParams = (FrameLayout.LayoutParams)downloadCenterButtons.getLayoutParams();
        layoutParams.topMargin = (int) (usableHeight * 0.60) -43;

        LinearLayout.LayoutParams buttonLayout = (LinearLayout.LayoutParams)diagnosticButton.getLayoutParams();
        buttonLayout.height = (int)(usableHeight * 0.055);

        layoutParams = (FrameLayout.LayoutParams)technicalSupportButton.getLayoutParams();
        layoutParams.height = (int) (usableHeight * 0.055);
        // Subtracting half the button height centres the support button on the 65% line.
        layoutParams.topMargin = (int)(usableHeight * 0.65 - usableHeight * 0.055 / 2.0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here rather than in onCreateView, so refreshes and unlock broadcasts are
        // handled for the fragment's whole life, until onDestroy.
        registerReceivers(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.download_center, container, false);

        App.setupTitleBar(rootView, true);

        bindViews();
        layoutViews();
        // Fills the labels once right away instead of waiting for the first broadcast.
        updateVersionInfo();
        App.hideProgress();

        //highlight menu item
        NavigationView navigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
        navigationView.getMenu().getItem(6).setChecked(true);

        // Runs after layout and label filling, so its visibility changes are the final state for
        // the matching app names.
        showSupportButton();

        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.selectNewCarButton:
                // Only shows a labelled HUD; hudStatusListener matches this exact label when the
                // HUD appears and starts the work.
                App.showProgressLabel(App.getAppContext().getResources().getString(R.string.HUDSelectCarStatus));
                break;

            case R.id.checkUpdateButton:
                App.showProgressLabel(App.getAppContext().getResources().getString(R.string.HUDCheckUpdateStatus));
                break;

            case R.id.resetButton:
                // Same gate as the reset dialog: an empty requirement message or the firmware
                // requirement passes, any other message is shown. A network is also required.
                String requirementMessage = NetworkHelper.getUpdateRequirementMessage();
                if (!requirementMessage.equals("") && !requirementMessage.equals(App.getAppContext().getResources().getString(R.string.updateRequirementFirmware))) {
                    App.showProgressMessage(requirementMessage);
                    return;
                }
                if (!NetworkHelper.isNetworkAvailable()) {
                    App.showProgressMessage(App.getAppContext().getResources().getString(R.string.updateRequirementInternet));
                    return;
                }
                showResetDialog();
                break;

            case R.id.diagnosticButton:
                App.showFragment(new DiagnoseFragment(), true, true, null);
                break;

            case R.id.technicalSupportButton:
                String requirementSupportMessage = NetworkHelper.getUpdateRequirementMessage();
                if (!requirementSupportMessage.equals("") && !requirementSupportMessage.equals(App.getAppContext().getResources().getString(R.string.updateRequirementFirmware))) {
                    App.showProgressMessage(requirementSupportMessage);
                    return;
                }
                if (!NetworkHelper.isNetworkAvailable()) {
                    App.showProgressMessage(App.getAppContext().getResources().getString(R.string.updateRequirementInternet));
                    return;
                }
                // A stored id goes to functionUnlockReceiver to reopen the PIN screen. With no id
                // but a stored timestamp, the HUD expiry check runs. With neither, the booster is
                // asked for its function-unlock data.
                int savedId = PrefsStore.getIntPref("functionUnlockSavedId", true);

                if (savedId == 0) {
                    String dateStored = PrefsStore.getStringPref("functionUnlockTimestamp", false);
                        if (dateStored != null && !dateStored.equals("")) {
                            App.showProgressLabel(App.getAppContext().getResources().getString(R.string.HUDCheckFunctionUnlockStatus));
                        } else {
                            BoosterBluetooth.sendPacket(BoosterBluetooth.PacketType.packetTypeFunctionUnlock, BoosterBluetooth.Opcode.opcodeReadRequest);
                        }
                } else {
                    Intent i = new Intent("functionUnlockId");
                    i.putExtra("id", savedId);
                    App.sendLocalBroadcast(i);
                }
                    break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        registerReceivers(false);

        // The HUD listener is cleared only while this fragment is still the current one; otherwise
        // it is left unchanged.
        if (App.getCurrentFragment() instanceof DownloadCenterFragment) {
            App.setProgressHudListener(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Installed on every resume, so the HUD dispatch works again after returning from the PIN
        // or diagnostic screens.
        App.setProgressHudListener(hudStatusListener);
    }
}
