/*
 * Drives the home screen of a Bluetooth booster controller: it sizes and places views as fractions
 * of the usable screen, mirrors shared App state (current profile, current setting, per-setting
 * values and switch states) into selection highlights and a rotary seek arc, and sends packets
 * through BoosterBluetooth when the user taps or drags. Eight local broadcast receivers,
 * registered in onCreateView and removed in onDestroy, call refreshState, showHomeState,
 * updateSelection and updateSettingValue as device notifications arrive. Every tap goes through
 * onClick, which parses a number out of the tapped view's resource name and uses it both as the
 * packet payload and to choose the action. toggleSettings slides a settings panel and a profile
 * panel past each other, with App.settingSwitchState 176 for open and 177 for closed, and a save
 * animation marks seek changes made while the panel is open.
 */
package com.PrivoBex.SoundBooster;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.insideperformance.insideperformance.insideperformance.R;

/**
 * Serves as the click listener for the four buttons, the four setting layouts and the profile
 * rows, so every tap in the screen is routed into onClick at the end of the class.
 */
public class HomeFragment extends android.app.Fragment implements View.OnClickListener{

    /**
     * Inflated layout root that every findViewById here searches, so bindViews, loadProfiles and
     * updateSelection can only run after onCreateView has assigned it.
     */
    private View rootView;

    // Button ratios
    private float saveWidthRatio        = 0.15f;
    /**
     * Widths and left edges are fractions of screenWidth and top edges are fractions of
     * screenHeight; layoutViews treats top and left as the button centre by subtracting half the
     * size, so 0.60 and 0.80 put the save button's centre at 60% down and 80% across.
     */
    private float saveTopRatio          = 0.60f;
    private float saveLeftRatio         = 0.80f;

    private float demoWidthRatio        = 0.15f;
    /**
     * Declared equal to demoWidthRatio, and layoutViews sizes the demo button from this ratio for
     * both sides, so the demo button is a square 0.15 of the screen width wide.
     */
    private float demoHeightRatio       = demoWidthRatio;
    private float demoTopRatio          = 0.60f;
    private float demoLeftRatio         = 0.20f;

    // Logo ratios
    private float logoWidthRatio        = 0.5f;
    private float logoHeightRatio       = 0.05f;
    private float logoTopRatio          = 0.02f;

    /**
     * Initialisers run in declaration order, so logoHeightRatio must be declared above; 0.05 *
     * 0.65 = 0.0325 of the height, which is 62 px on a 1920 px screen.
     */
    private float signalIconRatio       = logoHeightRatio * 0.65f;
    private float signalIconRightRatio  = 0.05f;


    /**
     * Centre of the round toggle button, halfway down and across the screen; its side is 0.20 of
     * the width, e.g. 216 px on a 1080 px screen.
     */
    private float lineToggleWidthRatio    = 0.20f;
    private float lineToggleTopRatio      = 0.5f;
    private float lineToggleLeftRatio     = 0.5f;

    /**
     * Despite the name, layoutViews applies this ratio to screenHeight for both sides of the arc
     * container, so the arc is square and scales with height.
     */
    private float seekArcWidthRatio        = 0.34f;
    private float seekArcLeftRatio         = 0.5f;
    private float seekArcTopRatio          = 0.80f;

    private float myRectangleViewHeightRatio = 0.02f;

    private float rectangleViewTopRatio  = 0.37f;

    /**
     * 0.05 + 0.02 + 0.02 = 0.09: the panels start one 0.02 gap below the logo's bottom edge.
     */
    private float settingPanelTopRatio     = logoHeightRatio + logoTopRatio + 0.02f;
    /**
     * 0.37 - 0.09 - 0.02 = 0.26, so the panels end 0.02 above the rectangle at 0.37;
     * rectangleViewTopRatio and the logo ratios must stay declared above this line for the
     * arithmetic to see their values.
     */
    private float settingPanelHeightRatio  = rectangleViewTopRatio - settingPanelTopRatio - 0.02f;

    private float horizontalMarginRatio    = 0.05f;

    /**
     * Baseline volume recorded when a profile arrives or the home state is reset; toggleSettings
     * starts the save animation on opening only when the arc's current progress differs from it.
     */
    private int lastVolume;

    // Animation control
    boolean saving = false;
    /**
     * Counts down taps that trigger an alert in onClick; starting at 1 makes the first qualifying
     * tap fire, after which it is reset to 3 so every third tap fires.
     */
    private int tapCountdown = 1;

    /**
     * Read once when the fragment instance is built, so every ratio calculation in layoutViews,
     * updateLogo and layoutIcons uses these sizes.
     */
    int screenHeight = App.getUsableHeight();
    int screenWidth = App.getScreenWidth();

    /**
     * Static, so values set by layoutIcons are shared by every instance of this fragment.
     */
    static int iconSize;
    static int iconTopMargin;
    static int iconBottomMargin;

    // UI views
    View seekArcRing;

    /**
     * The two panels occupy the same vertical band; toggleSettings animates their x positions so
     * only one is on screen at a time.
     */
    View settingsPanel;
    View profilePanel;

    View settingButtonsBar;
    View profileButtonsBar;

    View underButtonsBar;
    View descriptionText;

    /**
     * Current setting-layout selection and its ring, plus the label of the selected profile;
     * updateSelection writes them and showHomeState clears them to null.
     */
    FrameLayout selectedLayout;
    TextView selectedLabel;
    View selectedRing;
    View selectedLayoutRing;

    /**
     * Null means no profile is selected, and the title then shows the connection-requirement
     * string instead of selectedLabel's text.
     */
    View selectedProfileView;
    
    private LineAnimationView lineView;
    /**
     * onResume hides the toggle, demo and save buttons before starting the line animation, and
     * onStop of that animation is where the toggle and demo buttons are pulsed again.
     */
    private LineAnimationView.LineAnimationListener lineListener = new LineAnimationView.LineAnimationListener() {

        @Override
        public void onStart(LineAnimationView view) {
            // Do nothing
        }

        @Override
        public void onStop(LineAnimationView view) {
            ViewAnimator.pulse(lineToggleButton, 0, 0.001f, 1.3f, 150, 0, 1.0f, 150);

            // 236 is the same value as 0xEC, the firmware limit for which updateLogo hides the
            // demo button, so the demo button is not pulsed in that case.
            if (App.getFirmwareVersionLimit() != 236) {
                ViewAnimator.pulse(demoButton, 0, 0.001f, 1.2f, 150, 0, 1.0f, 150);
            }
        }
    };

    private SaveAnimationView saveView;
    /**
     * The save view is started by startSaveAnimation and reset by stopSaveAnimation; when it
     * finishes on its own the save button is pulsed to draw the user to it.
     */
    private SaveAnimationView.SaveAnimationListener saveListener = new SaveAnimationView.SaveAnimationListener() {

        @Override
        public void onAnimationStart(SaveAnimationView view) {
            // Do nothing
        }

        @Override
        public void onAnimationEnd(SaveAnimationView view) {
            App.logInfo("save animation ended");
            ViewAnimator.pulse(saveButton, 0, 0.001f, 1.1f, 100, 0, 1.0f, 100);
        }
    };

    private FrameLayout seekArcContainer;
    private SeekArc seekArc;
    int seekValue;
    /**
     * Bridges the seek arc to the device: it keeps the App value for the current setting, the
     * centre label and the ring rotation in step with the arc, and sends knob-control write
     * packets.
     */
    private SeekArc.OnSeekArcChangeListener seekListener = new SeekArc.OnSeekArcChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekArc seekArc) {
            // Only a user touch arms the save animation, so programmatic setProgress calls from
            // the receivers do not start it; startSaveAnimation clears the flag again.
            seekTouched = true;
        }

        @Override
        public void onProgressPreview(SeekArc seekArc, float progress) {
            // Setting 4 streams every previewed value to the device while dragging; settings 1 to
            // 3 are sent from onProgressChanged instead, only when the integer value changes and
            // the change came from the user.
            if(App.currentSetting == 4) {
                BoosterBluetooth.sendPacketByte(BoosterBluetooth.PacketType.packetTypeKnobControl, BoosterBluetooth.Opcode.opcodeWriteRequest, (int) progress);
            }
        }

        @Override
        public void onProgressChanged(SeekArc seekArc, float progress, float startAngle, float endAngle, boolean animate, boolean fromUser) {

            // The ring is rotated on every callback, before the change check, so it follows the
            // arc even for fractional movement.
            ViewAnimator.rotate(seekArcRing, startAngle, endAngle, animate);

            // Comparing the truncated value filters out sub-unit motion: moving from 12.3 to 12.8
            // keeps seekValue at 12, so nothing is stored, shown or sent.
            if ((int) progress != seekValue) {
                seekValue = (int) progress;
                // Writes into the App field for the current setting index 1 to 4; any other index
                // stores nothing but still updates the label.
                switch (App.currentSetting) {
                    case 1:
                        App.volumeValue = seekValue;
                        break;
                    case 2:
                        App.idleValue = seekValue;
                        break;
                    case 3:
                        App.dynamicValue = seekValue;
                        break;
                    case 4:
                        App.starterValue = seekValue;
                        break;
                }

                seekProgressText.setText(String.valueOf((int) progress));

                if(App.currentSetting != 4) {
                    if (fromUser) {
                        BoosterBluetooth.sendPacketByte(BoosterBluetooth.PacketType.packetTypeKnobControl, BoosterBluetooth.Opcode.opcodeWriteRequest, (int) progress);
                    }
                }

                // While the settings panel is open (176), a changed value after a user touch
                // starts the save animation once; startSaveAnimation ignores repeat calls while
                // saving is true.
                if(App.settingSwitchState == 176) {
                    if (seekTouched)
                        startSaveAnimation();
                }

            }
        }
    };

    /**
     * Set on touch start and cleared when the save animation starts, so one touch can start at
     * most one save animation.
     */
    private boolean seekTouched = false;

    /**
     * Public static buttons, reassigned by every bindViews call, so other code reaching them sees
     * the views of the most recently created home view.
     */
    public static Button saveButton;
    public static Button demoButton;
    public static Button lineToggleButton;
    public static Button switchButton;

    private ImageView logoView;
    private ImageView signalIcon;

    private View myRectangleView;

    View profileItem1,profileItem2,profileItem3,profileItem4;
    View profileImage1,profileImage2,profileImage3,profileImage4;
    View profileText1,profileText2,profileText3,profileText4;

    static private TextView profileTitle;
    static private TextView emptyBoosterLabel;

    private FrameLayout lineFrameLayout;

    /**
     * Each receiver below handles one local broadcast action registered in registerReceivers and
     * runs on the main thread, which lets it touch views directly.
     */
    private BroadcastReceiver initReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshState();
        }
    };

    /**
     * A disconnect resets the screen to its empty state without showing the progress message.
     */
    private BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showHomeState(false);
        }
    };

    private BroadcastReceiver rssiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Maps signal strength in dBm to five bar images: above -80 gives field5, -80 to -87
            // field4, -88 to -95 field3, -96 to -100 field2 and -101 to -120 field1, so -90 shows
            // field3; values below -120 leave the current image in place, and showHomeState sets
            // field0.
            int rssi = BoosterBluetooth.getRssi();
            if (rssi > -80) {
                signalIcon.setBackgroundResource(R.drawable.field5);
            } else if (rssi <= -80 && rssi >= -87) {
                signalIcon.setBackgroundResource(R.drawable.field4);
            } else if (rssi <= -88 && rssi >= -95) {
                signalIcon.setBackgroundResource(R.drawable.field3);
            } else if (rssi <= -96 && rssi >= -100) {
                signalIcon.setBackgroundResource(R.drawable.field2);
            } else if (rssi <= -101 && rssi >= -120) {
                signalIcon.setBackgroundResource(R.drawable.field1);
            }
        }
    };

    private BroadcastReceiver switchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the shared App.mainSwitchState rather than the intent, so whoever sends the
            // broadcast must update App first.
            applySwitchState(App.mainSwitchState);
        }
    };

    /**
     * 0xF0 (240) marks the switch selected and blinks it on, 0xF1 (241) clears the selection and
     * blinks it off, each over 600 ms; any other value is only logged and leaves the button as it
     * was.
     */
    private void applySwitchState(int state) {

        int delay = 300;

        if(state == 0xF0) {
            switchButton.setSelected(true);
            ViewAnimator.blink(true, switchButton, delay * 2);

        } else if(state == 0xF1) {
            switchButton.setSelected(false);
            ViewAnimator.blink(false, switchButton, delay * 2);

        } else
            App.logInfo("Unknown switch button value from notification");
    }

    private BroadcastReceiver profileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Highlights the profile row for App.currentProfile, then moves the arc to the stored
            // value of the current setting, so the title below can read the freshly chosen
            // selectedLabel.
            updateSelection(true, true);
            updateSettingValue(true);

            // Update profile title
            profileTitle.setText(selectedProfileView == null ?
                    App.getAppContext().getResources().getString(R.string.updateRequirementConnection) :
                    selectedLabel.getText().toString());

            ViewAnimator.pulse(profileTitle, 0, 0.001f, 1.2f, 150, 0, 1.0f, 200);

            // Taken after the arc has been moved, so toggleSettings treats the profile's volume as
            // unchanged until the user drags.
            lastVolume = App.volumeValue;
        }
    };

    private BroadcastReceiver profileSetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only setting indices 1 to 4 move the highlight and arc; other indices are ignored so
            // a bad value cannot reach updateSelection's id lookup.
            switch (App.currentSetting) {
                case 1:
                case 2:
                case 3:
                case 4:
                    updateSelection(false, true);
                    updateSettingValue(true);
                    break;
            }
        }
    };

    /**
     * Handles a setting-switch notification: on 177 it first forces setting 1 and shows the
     * volume, then simulates a toggle tap, which opens or closes the panels depending on
     * App.settingSwitchState at that moment.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(App.settingSwitchState == 177) {

                // Force 'Setting 1'
                App.currentSetting = 1;
                updateSelection(false, true);
                updateSettingValue(true);
            }

            // Toggle the settings panel
            onClick(lineToggleButton);
        }
    };


    private BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only moves the arc to the stored value; it does not change the highlighted setting
            // or profile.
            updateSettingValue(true);
        }
    };

    /**
     * Puts the screen into its no-profile state: no save animation, switch selected, zero signal
     * bars, no highlighted row or setting, arc and volume at zero, and the connection-requirement
     * title.
     */
    private void showHomeState(boolean showProgressMessage) {

        // Stopped first so the save view is reset and the save button pulsed out before the rest
        // of the screen is cleared.
        if(saving)
            stopSaveAnimation();

        switchButton.setSelected(true);

        // Reset state
        signalIcon.setBackgroundResource(R.drawable.field0);

        if(selectedProfileView != null) {
            selectedProfileView.setSelected(false);
            selectedRing.setSelected(false);
            selectedProfileView = null;
        }

        if(selectedLayout != null) {
            selectedLayout.setSelected(false);
            selectedLayoutRing.setSelected(false);
            selectedLayout = null;
        }

        // The App volume and lastVolume are both zeroed with the arc, so a later drag from zero is
        // compared against a zero baseline.
        seekArc.setProgress(0, true, false);
        App.volumeValue = 0;

        lastVolume = App.volumeValue;

        // Reset profile title
        profileTitle.setText(App.getAppContext().getResources().getString(R.string.updateRequirementConnection));

        // Show progress
        if (showProgressMessage) {
            App.showProgressMessage(App.getAppContext().getResources().getString(R.string.updateRequirementConnection));
            // The empty-booster label is hidden only while it shows the empty-booster text; any
            // other text it holds stays as it was.
            if(emptyBoosterLabel.getText().equals(App.getAppContext().getResources().getString(R.string.empty_booster_uppercase_title)))
                emptyBoosterLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * selectProfile true selects a profile row from currentProfile using ids id10N, id11N and
     * id30N; false selects a setting layout from currentSetting using id20N and id40N. The previous
     * selection is cleared only when the target differs, so reselecting the same view keeps it
     * selected.
     */
    private void updateSelection(boolean selectProfile, boolean animate) {

        // Initialize
        View targetProfile = null;
        TextView targetProfileText = null;

        FrameLayout targetLayout = null;

        View targetRing;
        View previousSelection;
        View previousRing;
        FrameLayout previousLayout;

        // Names are built by concatenation: with currentProfile 3 the lookups are id103 for the
        // row, id113 for its label and id303 for its ring; with currentSetting 2 they are id202
        // and id402.
        if(selectProfile) {
            targetProfile = rootView.findViewById(getActivity().getResources().getIdentifier("id10" + App.currentProfile, "id", getActivity().getPackageName()));
            targetProfileText = (TextView)rootView.findViewById(getActivity().getResources().getIdentifier("id11" + App.currentProfile, "id", getActivity().getPackageName()));
            targetRing = rootView.findViewById(getActivity().getResources().getIdentifier("id30" + App.currentProfile, "id", getActivity().getPackageName()));
            previousSelection = selectedProfileView;
            previousRing = selectedRing;
            previousLayout = null;
        } else {
            targetLayout = (FrameLayout)rootView.findViewById(getActivity().getResources().getIdentifier("id20" + App.currentSetting, "id", getActivity().getPackageName()));
            targetRing = rootView.findViewById(getActivity().getResources().getIdentifier("id40" + App.currentSetting, "id", getActivity().getPackageName()));
            previousLayout = selectedLayout;
            previousRing = selectedLayoutRing;
            previousSelection = null;
        }

        // Only one of the two blocks can act per call, because the other mode leaves its target
        // variable null; a target equal to the previous selection changes nothing.
        if(targetProfile != null && targetProfile != previousSelection) {
            targetProfile.setSelected(true);
            targetRing.setSelected(true);
            if (previousSelection != null) {
                previousSelection.setSelected(false);
                previousRing.setSelected(false);
            }
        }

        if(targetLayout != null && targetLayout != previousLayout) {
            targetLayout.setSelected(true);
            targetRing.setSelected(true);
            if(previousLayout != null) {
                previousLayout.setSelected(false);
                previousRing.setSelected(false);
            }
        }

        // Pulses the target even when it was already selected, so a repeated notification still
        // gives visible feedback.
        if(animate) {
            if(targetProfile != null)
                ViewAnimator.pulse(targetProfile, 0, 1.0f, 1.1f, 130, 0, 1.0f, 170);
            else if(targetLayout != null)
                ViewAnimator.pulse(targetLayout, 0, 1.0f, 1.1f, 130, 0, 1.0f, 170);
        }

        // The new target is stored even when it is null or unchanged, so later calls compare
        // against the most recent lookup.
        if(selectProfile) {
            selectedProfileView = targetProfile;
            selectedLabel = targetProfileText;
            selectedRing = targetRing;
        } else {
            selectedLayout = targetLayout;
            selectedLayoutRing = targetRing;
        }
    }

    /**
     * Moves the arc to the stored App value for the current setting, animated when asked; an index
     * outside 1 to 4 is only logged and the arc stays where it is.
     */
    private void updateSettingValue(boolean animate) {

        switch(App.currentSetting) {

            case 1:
                seekArc.setProgress(App.volumeValue, animate, false);
                break;

            case 2:
                seekArc.setProgress(App.idleValue, animate, false);
                break;

            case 3:
                seekArc.setProgress(App.dynamicValue, animate, false);
                break;

            case 4:
                seekArc.setProgress(App.starterValue, animate, false);
                break;

            default:
                App.logInfo("Error in updateSettingValue()" + App.currentSetting);
                break;
        }
    }

    /**
     * Looks up and caches every view this class uses and attaches the listeners; it must run
     * before layoutViews, loadProfiles, updateLogo and layoutIcons, which all dereference these
     * fields.
     */
    private void bindViews() {

        logoView = (ImageView) rootView.findViewById(R.id.imageView2);
        signalIcon = (ImageView) rootView.findViewById(R.id.bl0);

        emptyBoosterLabel = (TextView) rootView.findViewById(R.id.emptySoundboosterLabel);

        // Profile title
        profileTitle = (TextView) rootView.findViewById(R.id.profiletitle);

        myRectangleView = rootView.findViewById(R.id.myRectangleView);

        seekArcContainer = (FrameLayout) rootView.findViewById(R.id.seekArcContainer);
        seekArc = (SeekArc)rootView.findViewById(R.id.seekArc);

        seekProgressText = (TextView)rootView.findViewById(R.id.seekArcProgress);
        seekArcRing = rootView.findViewById(R.id.seekArc2);
        // Starts the ring at the arc's start angle so it lines up before the first
        // onProgressChanged rotates it.
        seekArcRing.setRotation(seekArc.startAngle);
        
        seekArc.setOnSeekArcChangeListener(seekListener);

        settingsPanel = rootView.findViewById(R.id.id850);
        profilePanel = rootView.findViewById(R.id.id860);

        settingButtonsBar = rootView.findViewById(R.id.settingButtons);
        profileButtonsBar = rootView.findViewById(R.id.profileButtons);

        underButtonsBar = rootView.findViewById(R.id.underButtons);

        descriptionText = rootView.findViewById(R.id.texte);

        saveButton = (Button) rootView.findViewById(R.id.id250);
        demoButton = (Button) rootView.findViewById(R.id.id240);
        lineToggleButton = (Button) rootView.findViewById(R.id.id154);
        switchButton = (Button) rootView.findViewById(R.id.id153);

        saveButton.setOnClickListener(this);
        demoButton.setOnClickListener(this);
        lineToggleButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);

        profileItem1 = rootView.findViewById(R.id.id201);
        profileItem2 = rootView.findViewById(R.id.id202);
        profileItem3 = rootView.findViewById(R.id.id203);
        profileItem4 = rootView.findViewById(R.id.id204);

        profileImage1 = rootView.findViewById(R.id.img201);
        profileImage2 = rootView.findViewById(R.id.img202);
        profileImage3 = rootView.findViewById(R.id.img203);
        profileImage4 = rootView.findViewById(R.id.img204);

        profileText1 = rootView.findViewById(R.id.text201);
        profileText2 = rootView.findViewById(R.id.text202);
        profileText3 = rootView.findViewById(R.id.text203);
        profileText4 = rootView.findViewById(R.id.text204);

        // Setting layouts id201 to id204 become clickable; onClick parses them to commands 201 to
        // 204. Profile rows get their listeners in loadProfiles instead.
        for(int i = 1; i < 5; i++){
            View settingLayout = rootView.findViewById(getResources().getIdentifier("id20"+i, "id", getActivity().getPackageName()));
            settingLayout.setOnClickListener(this);
        }

        // Line animation
        lineFrameLayout = (FrameLayout) rootView.findViewById(R.id.lineAnimationFrameLayout);

        // The save view is added before the line view, and a FrameLayout draws later children
        // above earlier ones, so the line animation sits on top.
        saveView = new SaveAnimationView(getActivity());
        lineFrameLayout.addView(saveView);
        saveView.setSaveAnimationListener(saveListener);

        lineView = new LineAnimationView(getActivity());
        lineFrameLayout.addView(lineView);
        lineView.setLineAnimationListener(lineListener);

    }

    /**
     * true registers all eight receivers on the local broadcast manager and false unregisters the
     * same eight; the action strings must match what senders broadcast character for character.
     */
    private void registerReceivers(boolean on) {

        if (on) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(initReceiver, new IntentFilter("broadcast-init"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(profileReceiver, new IntentFilter("broadcast-profil"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(profileSetReceiver, new IntentFilter("broadcast-profilset"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(rssiReceiver, new IntentFilter("broadcast-rssi"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(stateReceiver, new IntentFilter("broadcast-state"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(volumeReceiver, new IntentFilter("broadcast-volume"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(switchReceiver, new IntentFilter("broadcast-swith"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(disconnectReceiver, new IntentFilter("broadcast-disconnect"));

        } else {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(initReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(profileReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(profileSetReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(rssiReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(stateReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(volumeReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(switchReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(disconnectReceiver);
        }
    }

    /**
     * Sizes and positions views by mutating their existing LayoutParams in place; on a 1080 x 1920
     * screen the toggle becomes 216 px square with top margin 960 - 108 = 852 and left margin 540
     * - 108 = 432.
     */
    private void layoutViews() {

        // Size, position
        FrameLayout.LayoutParams toggleParams = (FrameLayout.LayoutParams) lineToggleButton.getLayoutParams();
        toggleParams.width = (int)(screenWidth * lineToggleWidthRatio);
        toggleParams.height = toggleParams.width;
        toggleParams.topMargin = (int)(screenHeight * lineToggleTopRatio) - (toggleParams.height / 2);
        toggleParams.leftMargin = (int)(screenWidth * lineToggleLeftRatio) - (toggleParams.width / 2);

        FrameLayout.LayoutParams demoParams = (FrameLayout.LayoutParams) demoButton.getLayoutParams();
        demoParams.width = (int)(screenWidth * demoHeightRatio);
        demoParams.height = demoParams.width;
        demoParams.topMargin = (int)(screenHeight * demoTopRatio) - (demoParams.height / 2);
        demoParams.leftMargin = (int)(screenWidth * demoLeftRatio) - (demoParams.width / 2);

        FrameLayout.LayoutParams saveParams = (FrameLayout.LayoutParams) saveButton.getLayoutParams();
        saveParams.width = (int)(screenWidth * saveWidthRatio);
        saveParams.height = saveParams.width;
        saveParams.topMargin = (int)(screenHeight * saveTopRatio) - (saveParams.height / 2);
        saveParams.leftMargin = (int)(screenWidth * saveLeftRatio) - (saveParams.width / 2);

        // Each params object is the view's own instance, so its new values apply when the next
        // layout pass runs.
        saveButton.setLayoutParams(saveParams);

        FrameLayout.LayoutParams arcContainerParams = (FrameLayout.LayoutParams) seekArcContainer.getLayoutParams();
        // 1920 * 0.34 = 652 px square, with top margin 1536 - 326 = 1210 and left margin 540 - 326
        // = 214 on a 1080 x 1920 screen.
        arcContainerParams.height = (int)(screenHeight * seekArcWidthRatio);
        arcContainerParams.width = arcContainerParams.height;
        arcContainerParams.topMargin = (int)(screenHeight * seekArcTopRatio) - (arcContainerParams.height / 2);
        arcContainerParams.leftMargin = (int)(screenWidth * seekArcLeftRatio) - (arcContainerParams.width / 2);

        FrameLayout.LayoutParams ringParams = (FrameLayout.LayoutParams) seekArcRing.getLayoutParams();
        // The ring is 70% of the arc container, e.g. 1920 * 0.34 * 0.7 = 456 px.
        ringParams.height = (int)(screenHeight * seekArcWidthRatio * 0.7);
        ringParams.width = ringParams.height;

        FrameLayout.LayoutParams settingsPanelParams = (FrameLayout.LayoutParams) settingsPanel.getLayoutParams();
        settingsPanelParams.height = (int)(screenHeight * settingPanelHeightRatio);
        // Full width minus 5% on each side: 1080 - 108 = 972 px, starting 54 px from the left;
        // 1920 * 0.26 gives a height of 499 px and 1920 * 0.09 a top of 172 px.
        settingsPanelParams.width = (int)(screenWidth  - (screenWidth * (horizontalMarginRatio * 2)));
        settingsPanelParams.topMargin = (int)(screenHeight * settingPanelTopRatio);
        settingsPanelParams.leftMargin = (int)(screenWidth * horizontalMarginRatio);
        settingsPanelParams.bottomMargin = 4;

        FrameLayout.LayoutParams profilePanelParams = (FrameLayout.LayoutParams) profilePanel.getLayoutParams();
        profilePanelParams.height = (int)(screenHeight * settingPanelHeightRatio);
        profilePanelParams.width = screenWidth;
        profilePanelParams.topMargin = (int)(screenHeight * settingPanelTopRatio);
        // The profile panel is full width and starts one screen width to the left, fully off
        // screen, until toggleSettings slides its x to 0.
        profilePanelParams.leftMargin = -screenWidth;
        profilePanelParams.bottomMargin = 4;

        LinearLayout.LayoutParams settingButtonsParams = (LinearLayout.LayoutParams) settingButtonsBar.getLayoutParams();
        settingButtonsParams.leftMargin = (int)(screenWidth * horizontalMarginRatio);
        settingButtonsParams.rightMargin = (int)(screenWidth * horizontalMarginRatio);

        LinearLayout.LayoutParams underButtonsParams = (LinearLayout.LayoutParams) underButtonsBar.getLayoutParams();
        underButtonsParams.leftMargin = (int)(screenWidth * horizontalMarginRatio);
        underButtonsParams.rightMargin = (int)(screenWidth * horizontalMarginRatio);

        LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) profileTitle.getLayoutParams();
        titleParams.leftMargin = (int)(screenWidth * horizontalMarginRatio + (screenWidth / 50));
        titleParams.rightMargin = (int)(screenWidth * horizontalMarginRatio);

        // RECTANGLE
        float scale = rootView.getResources().getDisplayMetrics().density;

        // Converts 6 dp and 3 dp to pixels with the display density, so the rectangle is 6 dp
        // narrower than the settings panel and inset 3 dp on each side; at density 3 on a 1080 px
        // screen, width 972 - 18.5 gives 953 and left margin 9.5 + 54 gives 63.
        FrameLayout.LayoutParams rectangleParams = (FrameLayout.LayoutParams) myRectangleView.getLayoutParams();
        rectangleParams.height = (int)(screenHeight * myRectangleViewHeightRatio);
        rectangleParams.width = (int)((int)(screenWidth - (screenWidth * (horizontalMarginRatio * 2))) - (6*scale + 0.5f));
        rectangleParams.topMargin = (int)(screenHeight * rectangleViewTopRatio);
        rectangleParams.leftMargin = (int)(3*scale + 0.5f + screenWidth * horizontalMarginRatio);

        // Signal icon
        FrameLayout.LayoutParams signalIconParams = (FrameLayout.LayoutParams) signalIcon.getLayoutParams();
        signalIconParams.height = (int)(screenHeight * signalIconRatio);
        signalIconParams.width = signalIconParams.height;
        // 5% of the width plus 5 px from the right edge, e.g. 54 + 5 = 59 px on a 1080 px screen.
        signalIconParams.rightMargin = (int)(screenWidth * signalIconRightRatio) + 5;

        ((FrameLayout.LayoutParams) descriptionText.getLayoutParams()).bottomMargin = screenWidth / 22;

        FrameLayout.LayoutParams paramsLine = (FrameLayout.LayoutParams) lineFrameLayout.getLayoutParams();
        // The line and save animations draw over a frame that covers the whole usable screen.
        paramsLine.height = screenHeight;
        paramsLine.width = screenWidth;
    }

    /**
     * Sizes and picks the logo, shows or hides the demo button by firmware limit, and sends a
     * demo-mode read request with that limit as its payload.
     */
    private void updateLogo() {

        // Size
        FrameLayout.LayoutParams logoParams = (FrameLayout.LayoutParams) logoView.getLayoutParams();
        logoParams.width = (int)(screenWidth * logoWidthRatio);
        logoParams.topMargin = (int)(screenHeight * logoTopRatio);

        // Select logo
        if(App.getFirmwareVersionLimit() == 0xEC) {

            demoButton.setVisibility(View.INVISIBLE);
            logoView.setBackgroundResource(R.drawable.logos);
            // Height follows the chosen image's aspect ratio: 540 / 5.333 gives 101 px, while the
            // other branch gives 540 / 4.35 = 124 px on a 1080 px screen.
            logoParams.height = (int)((screenWidth * logoWidthRatio) / 5.333);
        } else {
            demoButton.setVisibility(View.VISIBLE);
            logoView.setBackgroundResource(R.drawable.logo_demo);
            logoParams.height = (int)((screenWidth * logoWidthRatio) / 4.35);
        }
        
        // The demo-mode read request is sent each time the view is created, whichever logo was
        // chosen.
        BoosterBluetooth.sendPacketByte(BoosterBluetooth.PacketType.packetTypeDemoMode, BoosterBluetooth.Opcode.opcodeReadRequest, App.getFirmwareVersionLimit());
    }

    private void layoutIcons() {

        // On a 1080 x 1920 screen the icons are 135 px square, with 58 px above each icon and 38
        // px below each label.
        iconSize = screenWidth / 8;
        iconTopMargin = screenHeight / 33;
        iconBottomMargin = screenHeight / 50;

        FrameLayout.LayoutParams image1Params = (FrameLayout.LayoutParams) profileImage1.getLayoutParams();
        image1Params.height = iconSize;
        image1Params.width = iconSize;
        image1Params.topMargin = iconTopMargin;

        FrameLayout.LayoutParams image2Params = (FrameLayout.LayoutParams) profileImage2.getLayoutParams();
        image2Params.height = iconSize;
        image2Params.width = iconSize;
        image2Params.topMargin = iconTopMargin;

        FrameLayout.LayoutParams image3Params = (FrameLayout.LayoutParams) profileImage3.getLayoutParams();
        image3Params.height = iconSize;
        image3Params.width = iconSize;
        image3Params.topMargin = iconTopMargin;

        FrameLayout.LayoutParams image4Params = (FrameLayout.LayoutParams) profileImage4.getLayoutParams();
        image4Params.height = iconSize;
        image4Params.width = iconSize;
        image4Params.topMargin = iconTopMargin;

        ((FrameLayout.LayoutParams) profileText1.getLayoutParams()).bottomMargin = iconBottomMargin;
        ((FrameLayout.LayoutParams) profileText2.getLayoutParams()).bottomMargin = iconBottomMargin;
        ((FrameLayout.LayoutParams) profileText3.getLayoutParams()).bottomMargin = iconBottomMargin;
        ((FrameLayout.LayoutParams) profileText4.getLayoutParams()).bottomMargin = iconBottomMargin;
    }

    /**
     * Shows the five profile rows with titles from PrefsStore and shows or hides each row and its
     * ring according to which profiles are active.
     */
    private void loadProfiles() {

        // Load profile titles
        String[] profileTitles = PrefsStore.getStringArray("titles", "&", true);

        String profilesString = PrefsStore.getStringPref("lastActiveProfiles", false);
        int[] activeProfiles = {0, 0, 0, 0, 0};

        // An empty value or "driveSelectProfiles" enables the first three rows, "activeProfiles"
        // loads a stored five-element array, and anything else is read as a count.
        if(profilesString.equals("") || profilesString.equals("driveSelectProfiles")) {
            activeProfiles[0] = 1;
            activeProfiles[1] = 1;
            activeProfiles[2] = 1;
            activeProfiles[3] = 0;
            activeProfiles[4] = 0;
        } else if (profilesString.equals("activeProfiles")) {
            activeProfiles = PrefsStore.loadIntArray("activeProfiles", 5);
        } else {
            // A count such as "4" enables rows 1 to 4; only counts 0 to 5 fit the five-element
            // array, and text that is not a number makes parseInt throw.
            int limit = Integer.parseInt(profilesString);
            for(int i = 0; i < limit; i++)
                activeProfiles[i] = 1;
        }

        // Rows use ids id101 to id105, labels id111 to id115 and rings id301 to id305, and the
        // title array must hold at least five entries; refreshState calls this again, so the
        // listeners are simply reattached.
        for(int i = 1; i < 6; i++) {

            View profItem = rootView.findViewById(getResources().getIdentifier("id10"+i, "id", getActivity().getPackageName()));
            TextView profItemText = (TextView)rootView.findViewById(getResources().getIdentifier("id11"+i, "id", getActivity().getPackageName()));
            View profLine = rootView.findViewById(getResources().getIdentifier("id30"+i, "id", getActivity().getPackageName()));

            profItemText.setText(profileTitles[i-1]);

            profItem.setOnClickListener(this);

            if(activeProfiles[i-1] == 0)
            {
                profItem.setVisibility(View.GONE);
                profLine.setVisibility(View.GONE);
            }
            else {
                profItem.setVisibility(View.VISIBLE);
                profLine.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows a red pulsing label when the connection state is empty-booster and hides it in every
     * other state.
     */
    private void updateEmptyBoosterLabel(){

        // Show empty booster message
        if (BoosterBluetooth.getConnectionState() == BoosterBluetooth.ConnectionState.connectionStateEmptyBooster) {
            emptyBoosterLabel.setVisibility(View.VISIBLE);
            emptyBoosterLabel.setTextColor(Color.RED);
            emptyBoosterLabel.setText(App.getAppContext().getResources().getString(R.string.empty_booster_uppercase_title));
            ViewAnimator.pulse(emptyBoosterLabel, 0, 1.0f, 1.2f, 150, 0, 1.0f, 200);
        }
        else {
            emptyBoosterLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Takes alert flags from the fragment arguments or, when there are none, from a "bundle" extra
     * on the current activity's intent.
     */
    private void handleArguments() {

        Bundle args = getArguments();

        // Check for arguments in intent
        if(args == null) {

            Bundle intentExtras = App.getCurrentActivity().getIntent().getExtras();

            if(intentExtras != null) {
                args = intentExtras.getBundle("bundle");
                // Both extras are removed so the same intent cannot show the dialog again when the
                // home view is created anew.
                App.getCurrentActivity().getIntent().removeExtra("bundle");
                App.getCurrentActivity().getIntent().removeExtra("Home");
            }
        }

        if(args != null) {

            // Only one dialog is shown per call: the programming-completed flag wins when both are
            // set, and each flag is removed once used.
            if(args.getBoolean("alertShowProgrammingCompleted", false)) {
                App.showProgrammingCompletedDialog();
                args.remove("alertShowProgrammingCompleted");

            } else if(args.getBoolean("alertShowSetPintWithUpdate", false)) {
                App.showPinUpdatedDialog(App.isPinRequested());
                args.remove("alertShowSetPintWithUpdate");
            }
        }
    }

    /**
     * Centre label showing the integer arc value; the seek listener writes it, so bindViews must
     * assign it before the first progress callback.
     */
    private TextView seekProgressText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Everything below builds on this view, so this must be the first step.
        rootView = inflater.inflate(R.layout.home_layout, null);

        App.setupTitleBar(rootView, true);

        App.setStatusBarColor("#00000000");

        // Order matters: views are bound before they are laid out, and App.settingSwitchState is
        // set to 177 before refreshState so its toggle check for 176 does not open or close the
        // panels during creation.
        bindViews();

        layoutViews();

        loadProfiles();

        this.updateLogo();
        this.layoutIcons();

        // Start with the settings panel closed
        App.settingSwitchState = 177;

        // Restore UI state and control save animation
        if(BoosterBluetooth.getConnectionState() == BoosterBluetooth.ConnectionState.connectionStateReady) {
            // In the ready state the screen is reset without a progress message; in any other
            // state refreshState rebuilds it from App's stored values.
            showHomeState(false);

        } else {
            refreshState();
        }

        // Alert dialog handling for optional activity results
        handleArguments();

        // Checks menu item 0 when the firmware limit is 0xEC and item 2 otherwise, reaching the
        // activity's navigation view directly.
        int navIndex = App.getFirmwareVersionLimit() == 0xEC ? 0 : 2;
        NavigationView navigationView = (NavigationView) getActivity().findViewById(R.id.nav_view);
        navigationView.getMenu().getItem(navIndex).setChecked(true);

        registerReceivers(true);
        
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView so the receivers stop calling into this
        // fragment once it is gone.
        registerReceivers(false);
    }
    
    @Override
    public void onResume() {
        super.onResume();

        // Initially hide buttons
        saveButton.setVisibility(View.INVISIBLE);
        lineToggleButton.setVisibility(View.INVISIBLE);
        demoButton.setVisibility(View.INVISIBLE);
        saving = false;

        lineView.startLineAnimation();
    }

    /**
     * Rebuilds the whole screen from App state: empty-booster label, profile rows, switch, both
     * selections and the arc value, closing the settings panel if it is open.
     */
    private void refreshState() {

        updateEmptyBoosterLabel();
        loadProfiles();
        applySwitchState(App.mainSwitchState);
        // The profile row is pulsed but the setting layout is highlighted silently, giving a
        // single animation.
        updateSelection(true, true);
        updateSelection(false, false);
        updateSettingValue(true);

        // An open settings panel is toggled closed
        if(App.settingSwitchState == 176)
            onClick(lineToggleButton);
    }

    /**
     * Guarded by saving so repeated seek changes start the save view only once.
     */
    private void startSaveAnimation() {

        if(!saving) {
            saving = true;
            seekTouched = false;
            saveView.start();
        }
    }

    /**
     * Resets the save view and pulses the save button with 0.001f as its final scale argument; it
     * does nothing when no save animation is running.
     */
    private void stopSaveAnimation() {

        if(saving) {
            saving = false;
            saveView.reset();
            ViewAnimator.pulse(saveButton, 0, 1.0f, 1.2f, 100, 0, 0.001f, 100);
        }
    }

    /**
     * Two-phase scale animation: it shows the view at startScale1, scales X and Y to endScale1
     * over length1, and when the X animator ends it scales both to endScale2 over length2.
     */
    private void animateScale(final View view, final int startDelay1, final float startScale1,
                              final float endScale1, final int length1,
                              final int startDelay2, final float endScale2, final int length2) {

        view.setScaleX(startScale1);
        view.setScaleY(startScale1);
        view.setVisibility(View.VISIBLE);

        final ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", endScale1);
        final ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", endScale1);

        scaleX.setDuration(length1);
        scaleY.setDuration(length1);
        scaleX.setStartDelay(startDelay1);
        scaleY.setStartDelay(startDelay1);

        scaleX.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

                final ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", endScale2);
                final ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", endScale2);

                scaleX.setDuration(length2);
                scaleY.setDuration(length2);
                scaleX.setStartDelay(startDelay2);
                scaleY.setStartDelay(startDelay2);

                // Only the toggle button's shrink-away phase (final scale below 0.2) swaps its
                // background, so the new image goes on while it is almost invisible.
                if(view == lineToggleButton && endScale2 < 0.2) {

                    scaleX.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {

                            // Swap the toggle button background for the current switch state
                            if(App.settingSwitchState == 0xB0) {
                                // 0xB0 is 176, the open state, which toggleSettings has already
                                // stored by the time this end callback runs.
                                lineToggleButton.setBackground(getResources().getDrawable(R.drawable.round_button));
                            }
                            else {
                                lineToggleButton.setBackground(getResources().getDrawable(R.drawable.round_button_setting));
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }

                        @Override
                        public void onAnimationStart(Animator animator) {

                        }
                    });
                }

                scaleX.start();
                scaleY.start();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }

            @Override
            public void onAnimationStart(Animator animator) {

            }
        });

        scaleX.start();
        scaleY.start();
    }

    /**
     * Opens or closes the settings panel based on App.settingSwitchState, animates the toggle
     * button, refreshes the title and, on closing, tells the device the panel is closed.
     */
    private void toggleSettings() {

        // Refresh animation
        animateScale(lineToggleButton, 0, 1.0f, 1.3f, 100, 0, 0.01f, 100);
        animateScale(lineToggleButton, 210, 0.01f, 1.2f, 200, 0, 1.0f, 200);

        profileTitle.setText(selectedProfileView == null ?
                App.getAppContext().getResources().getString(R.string.updateRequirementConnection) :
                selectedLabel.getText().toString());

        ObjectAnimator profilePanelAnimator;
        ObjectAnimator settingsPanelAnimator;

        if (App.settingSwitchState != 176) {
            profilePanelAnimator = ObjectAnimator.ofFloat(profilePanel, "x", 0f);
            settingsPanelAnimator = ObjectAnimator.ofFloat(settingsPanel, "x", screenWidth);

            // Open the settings panel
            App.settingSwitchState = 176;

            // Opening with an arc value that differs from lastVolume shows the save animation
            // straight away, e.g. lastVolume 20 with the arc at 25.
            if((int)seekArc.progress != lastVolume)
                startSaveAnimation();

        } else {
            profilePanelAnimator = ObjectAnimator.ofFloat(profilePanel, "x", -screenWidth);
            settingsPanelAnimator = ObjectAnimator.ofFloat(settingsPanel, "x", screenWidth * horizontalMarginRatio);

            // Close the settings panel
            App.settingSwitchState = 177;

            if(saving)
                stopSaveAnimation();

            // Closing always sends 177 to the device, and in the ready state the arc is animated
            // back to zero.
            BoosterBluetooth.sendPacketByte(BoosterBluetooth.PacketType.packetTypeSettingSwitch, BoosterBluetooth.Opcode.opcodeWriteRequest, 177);

            if(BoosterBluetooth.getConnectionState() == BoosterBluetooth.ConnectionState.connectionStateReady)
                seekArc.setProgress(0, true, false);
        }
        
        // Both panel animators run for 300 ms, so the profile panel's end event alone marks when
        // the slide is done and the title and label pulses can run.
        profilePanelAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

                // Refresh animation
                ViewAnimator.pulse(profileTitle, 0, 1.0f, 1.2f, 150, 0, 1.0f, 200);
                if (BoosterBluetooth.getConnectionState() == BoosterBluetooth.ConnectionState.connectionStateEmptyBooster) {
                    ViewAnimator.pulse(emptyBoosterLabel, 0, 1.0f, 1.05f, 150, 0, 1.0f, 200);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }

            @Override
            public void onAnimationStart(Animator animator) {

            }
        });

        profilePanelAnimator.setDuration(300);
        profilePanelAnimator.start();

        settingsPanelAnimator.setDuration(300);
        settingsPanelAnimator.start();
    }

    /**
     * Parses a command number from the tapped view's resource name, may refuse profile taps based
     * on the changing method, sends a read request chosen by command range, then handles save,
     * toggle and tap-count alerts.
     */
    @Override
    public void onClick(View view) {

        // Booster button check
        boolean permitChange = true;

        // Splitting on "id" and keeping the last piece yields the digits after the final "id", so
        // a name ending in "/id154" gives 154; every clickable view needs a name ending in digits
        // or parseInt throws.
        String resourceName = view.getResources().getResourceName(view.getId());
        String[] nameParts = resourceName.split("id");
        int command = Integer.parseInt(nameParts[nameParts.length -1]);

        // Commands below 106 are the profile rows id101 to id105.
        if(command < 106) {

            // Profile taps are refused only when the changing method equals profileSync, the
            // device is merely connected, and the method is nonzero; the alert names the method at
            // index profileSync - 113, e.g. 113 gives index 0.
            if(App.changingMethod == App.profileSync) {

                if(BoosterBluetooth.getConnectionState() == BoosterBluetooth.ConnectionState.connectionStateConnected) {

                    // Inform
                    if(App.changingMethod != 0) {
                        // Shake to reject
                        ViewAnimator.shake(view);

                        String[] localizedMethods = ByteConverter.localizeNames(PrefsStore.getStringArray("changingMethodsList", "&", true));
                        App.hideProgress();
                        App.showProgressMessage(App.getAppContext().getResources().getString(R.string.lead_to_use_car_profile) + localizedMethods[App.profileSync - 112 - 1]);
                        permitChange = false;
                    }
                }
            }
        }

        // Values above 200 (setting layouts 201–204, demo 240 and save 250) send a settings read
        // request, before the save or toggle handling below.
        if(permitChange) {

            // Tap: send to sound booster
            if(command < 106)
                BoosterBluetooth.sendPacketByte(BoosterBluetooth.PacketType.packetTypeProfileData, BoosterBluetooth.Opcode.opcodeReadRequest, command);

            else if(command == 153)
                BoosterBluetooth.sendPacketByte(BoosterBluetooth.PacketType.packetTypeSwitch, BoosterBluetooth.Opcode.opcodeReadRequest, command);

            else if(command > 200)
                BoosterBluetooth.sendPacketByte(BoosterBluetooth.PacketType.packetTypeSettings, BoosterBluetooth.Opcode.opcodeReadRequest, command);

            // Save (250) stops a running save animation and toggle (154) slides the panels; both
            // are excluded from the alert checks below.
            if(command == 250 && saving)
                stopSaveAnimation();

            else if(command == 154)
                toggleSettings();

            // Display empty booster and empty profiles alerts
            if(BoosterBluetooth.getConnectionState() == BoosterBluetooth.ConnectionState.connectionStateReady && !(command == 250 || command == 154)) {

                // Shake touched view
                ViewAnimator.shake(view);

                // In the ready state a qualifying tap shakes the view, and the first tap and then
                // every third one reset the screen with the connection message.
                if(--tapCountdown == 0) {
                    showHomeState(true);
                    tapCountdown = 3;
                }
            }

            else if(BoosterBluetooth.getConnectionState() == BoosterBluetooth.ConnectionState.connectionStateEmptyBooster) {

                // In the empty-booster state the alert is limited to a diagnostic software version
                // equal to the stored initial name, and then follows the same every-third-tap
                // count.
                if (App.diagSoftwareVersion.equals(App.getAppContext().getResources().getString(R.string.initSoftwareVersionCar_Name))) {

                    // Shake touched view
                    ViewAnimator.shake(view);

                    if (--tapCountdown == 0) {
                        App.showProgressMessage(App.getAppContext().getResources().getString(R.string.empty_booster_alert_title));
                        tapCountdown = 3;
                    }
                }
            }
        }
    }
}
