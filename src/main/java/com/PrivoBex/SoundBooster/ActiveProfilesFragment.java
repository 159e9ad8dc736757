/*
 * Shows five profile rows, each with an active marker and an editable title, and keeps them in
 * step with preferences and the booster over Bluetooth. onCreateView loads the stored active flags
 * and titles, fills the rows, and wires up clicks, text watchers and two local broadcast
 * receivers. While connected, a tap on a row flips its active flag, stores the array and sends a
 * packet. The edit and done buttons switch the titles between read-only and editable. Edited
 * titles build up in editedTitles and are stored, and usually sent, in onPause.
 */
package com.PrivoBex.SoundBooster;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.insideperformance.insideperformance.insideperformance.R;

import java.util.Arrays;

public class ActiveProfilesFragment extends Fragment implements View.OnClickListener
{
    View rootView;
    /**
     * Movement method and key listener taken from the EditTexts in setupEditTexts and put back on
     * all five rows when edit mode starts; each loop pass overwrites them, so the values of the
     * fifth row are the ones kept.
     */
    MovementMethod savedMovementMethod;
    KeyListener savedKeyListener;
    /**
     * Set by initReceiver just before it pops the back stack; while true, onPause skips storing
     * and sending titles.
     */
    boolean connected;
    /**
     * alertCounter starts at 1, so the first tap without a usable connection shows a message at
     * once; it is then reset to 3, so later messages appear on every third tap. activeCount counts
     * the visible active markers and keeps the last active profile from being switched off.
     */
    int alertCounter = 1, activeCount = 0;
    /**
     * One 0/1 flag per profile, index 0 for prof1; replaced by the stored array in onCreateView.
     */
    int[] activeProfiles = new int[5];
    /**
     * titles holds the stored titles and editedTitles the live text of the five EditTexts; onPause
     * compares the two to decide whether anything changed.
     */
    String[] titles = new String[6], editedTitles = new String[6];

    public ActiveProfilesFragment()
    {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.active_profiles, container, false);
        App.setupTitleBar(rootView, false);
        updateMargins();
        rootView.findViewById(R.id.edit).setOnClickListener(this);
        rootView.findViewById(R.id.done).setOnClickListener(this);
        rootView.findViewById(R.id.done).setVisibility(View.GONE);
        activeProfiles = PrefsStore.loadIntArray("activeProfiles", 5);
        // Titles are stored as one string split on "&", in the format that onPause writes.
        titles = PrefsStore.getStringArray("titles", "&", true);
        // editedTitles starts as a copy, so Arrays.equals in onPause stays true until a watcher
        // records a real edit.
        System.arraycopy(titles, 0, editedTitles, 0, titles.length);
        // The text is set before addTitleWatchers attaches the watchers, so this initial fill does
        // not count as an edit.
        setupEditTexts();
        updateActiveIcons(true);
        setProfileClickListeners(this);
        addTitleWatchers();
        // Registered here and unregistered in onDestroy.
        registerReceivers(true);
        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        registerReceivers(false);
        // Hides the keyboard in case the screen is left while still in edit mode.
        App.toggleKeyboard(null, false);
    }

    /**
     * Gives the edit and done buttons a right margin of 6% of the screen width, e.g. 64 px on a
     * 1080 px screen (64.8 truncated).
     */
    private void updateMargins()
    {
        int screenWidth = App.getScreenWidth();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)rootView.findViewById(R.id.edit).getLayoutParams();
        params.rightMargin = (int)(screenWidth * 0.06);
        params = (LinearLayout.LayoutParams)rootView.findViewById(R.id.done).getLayoutParams();
        params.rightMargin = (int)(screenWidth * 0.06);
    }

    /**
     * Row views are found by building the ids prof1 to prof5 at runtime with getIdentifier; the
     * other loops use the same pattern for aktiv, editText and vs ids.
     */
    private void setProfileClickListeners(View.OnClickListener listener)
    {
        for(int i = 1; i <= 5; i++)
        {
            String identifier = "prof" + i;
            int resID = rootView.getResources().getIdentifier(identifier, "id", getActivity().getPackageName());
            rootView.findViewById(resID).setOnClickListener(listener);
        }
    }

    /**
     * With true, the markers are refreshed only while connected; otherwise they keep their current
     * state. With false, as on disconnect, all five markers are hidden.
     */
    private void updateActiveIcons(boolean updateProfiles)
    {
        if(updateProfiles == true)
        {
            if(BoosterBluetooth.getConnectionState() == BoosterBluetooth.ConnectionState.connectionStateConnected)
            {
                if (App.changingMethod == App.profileSync)
                {
                    // Under profile sync the stored flags are replaced by the booster's count,
                    // e.g. App.profileCount 3 gives {1, 1, 1, 0, 0}.
                    activeProfiles = new int[]{0, 0, 0, 0, 0};
                    for (int i = 0; i < App.profileCount; i++)
                        activeProfiles[i] = 1;
                }
                for(int i = 1; i <= 5; i++)
                {
                    String identifier = "aktiv" + i;
                    int resID = rootView.getResources().getIdentifier(identifier, "id", getActivity().getPackageName());
                    ImageView iv = ((ImageView)rootView.findViewById(resID));
                    if(activeProfiles[i - 1] == 1)
                    {
                        iv.setVisibility(View.VISIBLE);
                        // Counted here so that onClick knows how many profiles are active.
                        activeCount++;
                    }
                    else
                        iv.setVisibility(View.GONE);
                }
            }
        }
        else
        {
            for(int i = 1; i <= 5; i++)
            {
                String identifier = "aktiv" + i;
                int resID = rootView.getResources().getIdentifier(identifier, "id", getActivity().getPackageName());
                rootView.findViewById(resID).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.edit:
                setEditMode(true);
                break;
            case R.id.done:
                setEditMode(false);
                break;
            default:
                // Row taps are handled only while the done button is hidden, i.e. outside edit
                // mode.
                if (rootView.findViewById(R.id.done).getVisibility() == View.GONE)
                {
                    // The full resource name ends in the entry name, e.g. "...:id/prof3"; the last
                    // piece after "prof" is "3".
                    String idName = view.getResources().getResourceName(view.getId());
                    String[] separatedProf = idName.split("prof");
                    int profile = Integer.parseInt(separatedProf[separatedProf.length - 1]);
                    switch (BoosterBluetooth.getConnectionState())
                    {
                        // On an empty booster, the alertCounter pattern limits how often the
                        // message appears.
                        case connectionStateEmptyBooster:
                            alertCounter--;
                            if (alertCounter == 0)
                            {
                                App.showProgressMessage(App.getAppContext().getResources().getString(R.string.empty_booster_alert_title));
                                alertCounter = 3;
                            }
                            break;
                        case connectionStateConnected:
                            // Under profile sync the active set follows the booster, so a tap only
                            // reports the changing method in use; its name is picked at index
                            // App.profileSync minus 113.
                            if (App.changingMethod == App.profileSync)
                            {
                                String[] changingMethodsArray = ByteConverter.localizeNames(PrefsStore.getStringArray("changingMethodsList", "&", true));
                                App.showProgressMessage(App.getAppContext().getResources().getString(R.string.profile_changing_using_car_profile) + changingMethodsArray[App.profileSync - 112 - 1]);
                            } else
                            {
                                int aktivID = rootView.getResources().getIdentifier("aktiv" + profile, "id", getActivity().getPackageName());
                                ImageView profileAktiv = ((ImageView) rootView.findViewById(aktivID));

                                // A visible marker means the profile is active, so the tap
                                // deactivates it; otherwise it activates it.
                                if (profileAktiv.getVisibility() == View.VISIBLE)
                                {
                                    // At least one profile must stay active, so a tap on the only
                                    // active one does nothing.
                                    if (activeCount > 1)
                                    {
                                        profileAktiv.setVisibility(View.GONE);
                                        activeCount--;
                                        activeProfiles[profile - 1] = 0;
                                        // The value is 224 plus the zero-based profile index, e.g.
                                        // 226 for profile 3; activation at the other branch sends
                                        // the same value.
                                        BoosterBluetooth.sendPacketByte(BoosterBluetooth.PacketType.packetTypeActiveProfiles, BoosterBluetooth.Opcode.opcodeReadRequest, 224 + (profile - 1));
                                        if(profile == App.starterProfile) // the starter profile has been deactivated, so the last used profile becomes the starter profile
                                        {
                                            // Leaves 100 ms between the previous packet and this
                                            // one.
                                            SystemClock.sleep(100);
                                            BoosterBluetooth.sendPacketByte(BoosterBluetooth.PacketType.packetTypeStarterProfile, BoosterBluetooth.Opcode.opcodeReadRequest, 0xC6);
                                            App.logInfo("LastUsed set as  new StarterProfil Profile");
                                        }
                                        if(profile == App.currentProfile)  // currentProfile has been deactivated so new Profile is needed
                                        {
                                            // The tapped entry was cleared above, so it is never
                                            // the one picked. The sent value is 101 plus the
                                            // index, e.g. 102 when prof2 is the first active
                                            // profile.
                                            for (int i = 0; i < 5; i++) // first Active Profile in array is set
                                            {
                                                if (activeProfiles[i] == 1)
                                                {
                                                    SystemClock.sleep(200);
                                                    BoosterBluetooth.sendPacketByte(BoosterBluetooth.PacketType.packetTypeProfileData, BoosterBluetooth.Opcode.opcodeReadRequest, 101 + i);
                                                    App.logInfo("current profile is not ActiveProfiles in new method. first ActiveProfiles profile in new method will be set");
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    profileAktiv.setVisibility(View.VISIBLE);
                                    activeCount++;
                                    activeProfiles[profile - 1] = 1;
                                    BoosterBluetooth.sendPacketByte(BoosterBluetooth.PacketType.packetTypeActiveProfiles, BoosterBluetooth.Opcode.opcodeReadRequest, 224 + (profile - 1));
                                }
                                // Stored after either toggle under the key that onCreateView and
                                // SettingsFragment read.
                                PrefsStore.saveIntArray(activeProfiles, "activeProfiles", 5);
                            }
                            break;
                        // Any other connection state uses the same counter pattern with a
                        // connection message.
                        default:
                            alertCounter--;
                            if (alertCounter == 0)
                            {
                                App.showProgressMessage(App.getAppContext().getResources().getString(R.string.updateRequirementConnection));
                                alertCounter = 3;
                            }
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Makes the titles read-only by removing focus, clicks, movement and key input; the removed
     * handlers are saved so that setEditMode can restore them.
     */
    private void setupEditTexts()
    {
        for(int i = 1; i <=5; i++)
        {
            String identifier = "editText" + i;
            int resID = rootView.getResources().getIdentifier(identifier, "id", getActivity().getPackageName());
            EditText et = ((EditText)rootView.findViewById(resID));
            et.setText(titles[i - 1]);
            et.setFocusable(false);
            et.setFocusableInTouchMode(false);
            et.setClickable(false);

            savedMovementMethod = et.getMovementMethod();
            savedKeyListener = et.getKeyListener();
            et.setMovementMethod(null);
            et.setKeyListener(null);
        }
    }

    private void setEditMode(boolean toEdit)
    {
        // The keyboard is hidden only when edit mode is being left.
        if(!toEdit)
            App.toggleKeyboard(null, false);

        for(int i = 1; i <=5; i++)
        {
            String identifier = "editText" + i;
            int resID = rootView.getResources().getIdentifier(identifier, "id", getActivity().getPackageName());
            EditText et = ((EditText)rootView.findViewById(resID));
            et.setFocusable(toEdit);
            et.setFocusableInTouchMode(toEdit);
            et.setClickable(toEdit);
            et.setMovementMethod(toEdit ? savedMovementMethod : null);
            et.setKeyListener(toEdit ? savedKeyListener : null);

            // Each row vsN slides sideways to make room during editing.
            String rowName = "vs" + i;
            int rowResID = getActivity().getResources().getIdentifier(rowName, "id", getActivity().getPackageName());
            int offset = 1;
            if(!toEdit)
                offset = -1;
            // The offset is 11% of the screen width, positive when entering edit mode and negative
            // when leaving, e.g. plus or minus 118 px on a 1080 px screen, over 150 ms.
            ViewPropertyAnimator animator = rootView.findViewById(rowResID).animate()
                    .x(0.0f)
                    .xBy(offset * (int)(App.getScreenWidth() * 0.11))
                    .setDuration(150);

            animator.start();
        }
        // The visibility of done also serves as the edit-mode flag that onClick reads.
        rootView.findViewById(R.id.edit).setVisibility(toEdit ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.done).setVisibility(toEdit ? View.VISIBLE : View.GONE);
    }

    private void addTitleWatchers()
    {
        for(int i = 1; i <=5; i++)
        {
            // Copied into a final local so that each watcher writes its own slot.
            final int index = i-1;
            String identifier = "editText" + i;
            int resID = rootView.getResources().getIdentifier(identifier, "id", getActivity().getPackageName());
            EditText et = ((EditText)rootView.findViewById(resID));
            et.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each change overwrites the edited copy; titles stays untouched until
                    // onPause.
                    editedTitles[index] = s.toString();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {


                }
            });
        }
    }

    /**
     * Uses the app-local broadcast manager, so only broadcasts sent inside this app reach these
     * receivers.
     */
    private void registerReceivers(boolean register)
    {
        if(register)
        {
            android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).
                    registerReceiver(disconnectReceiver, new IntentFilter("broadcast-disconnect"));

            android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).
                    registerReceiver(initReceiver, new IntentFilter("broadcast-init"));
        }
        else
        {
            android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(disconnectReceiver);
            android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(initReceiver);
        }
    }

    private BroadcastReceiver disconnectReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // On disconnect, all active markers are hidden.
            updateActiveIcons(false);
        }
    };

    private BroadcastReceiver initReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(BoosterBluetooth.getConnectionState() == BoosterBluetooth.ConnectionState.connectionStateConnected)
            {
                // Set before popping, so the onPause that the pop triggers already sees it and
                // skips saving.
                connected = true;
                App.popBackStackTo(null);
            }
        }
    };

    @Override
    public void onPause()
    {
        super.onPause();
        // Nothing is saved when no title changed or after a reconnect pop.
        if(!Arrays.equals(titles, editedTitles) && !connected)
        {
            // Format: the five titles joined by "&", followed by a trailing "&#".
            String joined = editedTitles[0] + "&" +
                            editedTitles[1] + "&" +
                            editedTitles[2] + "&" +
                            editedTitles[3] + "&" +
                            editedTitles[4] + "&#";
            if(!joined.equals(""))
            {
                // Stored under "titles", the key that onCreateView and SettingsFragment split on
                // "&".
                PrefsStore.setStringPref(joined, "titles");
                // Titles are sent to the booster for any protocol other than v1.0. titles is
                // brought up to date only in this branch, so under v1.0 every later pause stores
                // the edits again.
                if(!App.protocolVersion.equals("v1.0"))
                {
                    BoosterBluetooth.sendPacketBytes(BoosterBluetooth.PacketType.packetTypeProfileTitles, BoosterBluetooth.Opcode.opcodeWriteRequest, joined.getBytes());
                    System.arraycopy(editedTitles, 0, this.titles, 0, 5);
                }
            }
        }
    }
}
