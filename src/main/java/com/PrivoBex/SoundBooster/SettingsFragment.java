/*
 * Shows the settings list with the booster's current values and opens a sub-screen for the tapped
 * row. refreshAll fills each value from App state, stored preferences and the connection state.
 * Values show a blank while not connected, and rows whose setting is -1 are hidden while
 * connected. Three local broadcast receivers, registered in onCreate and removed in onDestroy,
 * refresh the values on disconnect, rebuild the fragment on init and open PIN management. Taps are
 * handled 150 ms after they happen.
 */
package com.PrivoBex.SoundBooster;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.insideperformance.insideperformance.insideperformance.R;

import java.util.Locale;

public class SettingsFragment extends Fragment implements View.OnClickListener
{
    View rootView;
    /**
     * Starts at 1, so the first PIN tap without a usable connection shows a message at once; it is
     * then reset to 3, so later messages appear on every third tap.
     */
    int alertCounter = 1;

    public SettingsFragment()
    {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.setting_layout, container, false);
        App.setupTitleBar(rootView, true);
        refreshAll();
        bindClickListeners();

        // Check correct menu items
        NavigationView navigationView = (NavigationView)getActivity().findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();
        // Settings is taken to be the second item of the navigation menu.
        MenuItem navSettings = menu.getItem(1);
        navSettings.setChecked(true);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Receivers live from onCreate to onDestroy, across view recreation. This is why the
        // disconnect and init receivers check the current fragment.
        registerReceivers(true);
    }

    private void refreshAll()
    {
        // Each update reads the connection state itself, so refreshAll can run again on disconnect
        // to blank the values.
        updateChangingMethod();
        updateCityHighwayMode();
        updateVolume();
        updateStarterProfile();
        updateActiveProfiles();
        updateLanguage();
        hideUnusedRows();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        registerReceivers(false);
    }

    private void registerReceivers(boolean register)
    {
        if(register)
        {
            android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).
                    registerReceiver(disconnectReceiver, new IntentFilter("broadcast-disconnect"));

            android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).
                    registerReceiver(initReceiver, new IntentFilter("broadcast-init"));

            android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).
                    registerReceiver(pinReceiver, new IntentFilter("pinIsOk"));
        }
        else
        {
            android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(disconnectReceiver);
            android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(initReceiver);
            android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(pinReceiver);
        }
    }

    private BroadcastReceiver disconnectReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(App.getCurrentFragment() instanceof SettingsFragment)
                refreshAll();
        }
    };

    private BroadcastReceiver initReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(App.getCurrentFragment() instanceof SettingsFragment)
                App.reattachFragment();
        }
    };

    private BroadcastReceiver pinReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // bring up the PIN screen.
            App.showFragment(new PinManagementFragment(), true, true, null);
        }
    };

    private void updateChangingMethod()
    {
        TextView tv;
        int resID = getActivity().getResources().getIdentifier("Changing_Method_Variable", "id", getActivity().getPackageName());
        tv = ((TextView)rootView.findViewById(resID));

        // Names start at changing method 0x71, so 0x73 shows names[2]; lower values show a blank.
        if((BoosterBluetooth.getConnectionState() == BoosterBluetooth.ConnectionState.connectionStateConnected) && (App.changingMethod >= 0x71))
        {
            String[] names = ByteConverter.localizeNames(PrefsStore.getStringArray("shortChangingMethodsList", "&", true));
            tv.setText(names[App.changingMethod - 0x71]);
        }
        else
            tv.setText(" ");
    }

    private void updateCityHighwayMode()
    {
        TextView tv;
        int resID = getActivity().getResources().getIdentifier("City_Highway_Mode_Variable", "id", getActivity().getPackageName());
        tv = ((TextView) rootView.findViewById(resID));

        if(BoosterBluetooth.getConnectionState() == BoosterBluetooth.ConnectionState.connectionStateConnected)
        {
            // A value of -1 leaves the text as it is; hideUnusedRows hides that row.
            switch(App.cityHighwayMode)
            {
                case 0:
                    tv.setText(App.getAppContext().getResources().getString(R.string.off));
                    break;
                case 1:
                    tv.setText(App.getAppContext().getResources().getString(R.string.city));
                    break;
                case 2:
                    tv.setText(App.getAppContext().getResources().getString(R.string.highway));
                    break;
                case -1:
                    break;
            }
        }
        else
            tv.setText(" ");
    }

    private void updateVolume()
    {
        TextView tv;
        int resID = getActivity().getResources().getIdentifier("Volume_change_Variable", "id", getActivity().getPackageName());
        tv = ((TextView) rootView.findViewById(resID));

        if(BoosterBluetooth.getConnectionState() == BoosterBluetooth.ConnectionState.connectionStateConnected)
        {
            // Any value other than 0 or 1 leaves the text unchanged.
            if(App.volumeSettingMode == 0)
                tv.setText(App.getAppContext().getResources().getString(R.string.off));
            else if(App.volumeSettingMode == 1)
                tv.setText(App.getAppContext().getResources().getString(R.string.on));
        }
        else
            tv.setText(" ");
    }

    private void updateStarterProfile()
    {
        TextView tv;
        int resID = getActivity().getResources().getIdentifier("Starter_Profile_Variable", "id", getActivity().getPackageName());
        tv = ((TextView) rootView.findViewById(resID));

        if(BoosterBluetooth.getConnectionState() == BoosterBluetooth.ConnectionState.connectionStateConnected)
        {
            // Value 6 means last used; 1 to 5 show that profile's title, e.g. 3 shows titles[2]; 0
            // or less leaves the text unchanged.
            if(App.starterProfile == 6)
                tv.setText(App.getAppContext().getResources().getString(R.string.setting_lastUsedProfile));
            else if(App.starterProfile - 1 >= 0 )
            {
                String[] titles = PrefsStore.getStringArray("titles","&",true);
                tv.setText(titles[App.starterProfile - 1]);
            }
        }
        else
            tv.setText(" ");
    }

    private void updateActiveProfiles()
    {
        TextView tv;
        // Flags stored by ActiveProfilesFragment, one per profile.
        int[]activeProfiles = PrefsStore.loadIntArray("activeProfiles", 5);
        int resID = getActivity().getResources().getIdentifier("Active_Profiles_Variable", "id", getActivity().getPackageName());
        tv = ((TextView) rootView.findViewById(resID));

        if(BoosterBluetooth.getConnectionState() == BoosterBluetooth.ConnectionState.connectionStateConnected)
        {
            int activeCount = 0;
            for(int i=0; i<=4; i++)
                if(activeProfiles[i] == 1)
                    activeCount++;
            tv.setText(Integer.toString(activeCount));
            // This is the value that is shown: under profile sync, the booster's profile count;
            // otherwise the number of stored active flags.
            tv.setText(App.changingMethod == App.profileSync ?  Integer.toString(App.profileCount) : Integer.toString(activeCount));
        }
        else
            tv.setText(" ");
    }

    private void hideUnusedRows()
    {
        // Rows are only hidden, never shown again, so a row hidden here stays hidden until the
        // view is rebuilt.
        if(BoosterBluetooth.getConnectionState() == BoosterBluetooth.ConnectionState.connectionStateConnected)
        {
            if (App.changingMethod == App.profileSync)
                rootView.findViewById(R.id.Starter_Profile).setVisibility(View.GONE);
            // The GlobalSet row is hidden only when neither city/highway mode nor volume mode is
            // available.
            if(App.volumeSettingMode == -1 && App.cityHighwayMode == -1)
                rootView.findViewById(R.id.GlobalSet).setVisibility(View.GONE);
            if(App.cityHighwayMode == -1)
                rootView.findViewById(R.id.City_Highway_Mode).setVisibility(View.GONE);
            if(App.volumeSettingMode == -1)
                rootView.findViewById(R.id.Volume_change).setVisibility(View.GONE);
        }
    }

    private void bindClickListeners()
    {
        rootView.findViewById(R.id.Changing_Method).setOnClickListener(this);
        rootView.findViewById(R.id.Active_Profiles).setOnClickListener(this);
        rootView.findViewById(R.id.Starter_Profile).setOnClickListener(this);
        rootView.findViewById(R.id.City_Highway_Mode).setOnClickListener(this);
        rootView.findViewById(R.id.Volume_change).setOnClickListener(this);
        rootView.findViewById(R.id.pinCell).setOnClickListener(this);
        rootView.findViewById(R.id.LanguageCell).setOnClickListener(this);
    }

    private void updateLanguage()
    {
        TextView tv;
        int resID = getActivity().getResources().getIdentifier("Language_Variable", "id", getActivity().getPackageName());
        tv = ((TextView) rootView.findViewById(resID));
        // Shows the language code of the default locale, e.g. "de" or "en".
        tv.setText(Locale.getDefault().getLanguage());
    }


    @Override
    public void onClick(final View view)
    {


        // The new screen opens 150 ms after the tap, on the thread that handled the click.
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        // Stays a plain Fragment only if the id matches no case.
                        Fragment fragment = new Fragment();
                        switch (view.getId()) {
                            case R.id.Changing_Method:
                                fragment = new ChangingMethodFragment();
                                break;
                            case R.id.Active_Profiles:
                                fragment = new ActiveProfilesFragment();
                                break;
                            case R.id.Starter_Profile:
                                fragment = new StarterProfilesFragment();
                                break;
                            case R.id.City_Highway_Mode:
                                fragment = new CityHighwayFragment();
                                break;
                            case R.id.Volume_change:
                                fragment = new VolumeChangeFragment();
                                break;
                            case R.id.pinCell:
                                // All branches return, so no fragment is opened for the PIN row
                                // and control never falls into the language case.
                                switch (BoosterBluetooth.getConnectionState())
                                {
                                    case connectionStateEmptyBooster:
                                        // On an empty booster, the counter pattern limits how
                                        // often the message appears.
                                        alertCounter--;
                                        if (alertCounter == 0)
                                        {
                                            App.showProgressMessage(App.getAppContext().getResources().getString(R.string.empty_booster_alert_title));
                                            alertCounter = 3;
                                        }
                                        return;
                                    case connectionStateConnected:
                                        // On connected boosters with a protocol other than v1.0,
                                        // a pairing packet is sent. v1.0 only shows an update
                                        // message.
                                        if(!App.protocolVersion.equals("v1.0"))
                                            BoosterBluetooth.sendPacket(BoosterBluetooth.PacketType.packetTypePairing, BoosterBluetooth.Opcode.opcodeAck);
                                        else
                                            App.showProgressMessage(App.getAppContext().getResources().getString(R.string.updateRequirementBLE));
                                        return;
                                    default:
                                        // Any other connection state uses the same counter pattern
                                        // with a connection message.
                                        alertCounter--;
                                        if (alertCounter == 0)
                                        {
                                            App.showProgressMessage(App.getAppContext().getResources().getString(R.string.updateRequirementConnection));
                                            alertCounter = 3;
                                        }
                                        return;
                                }
                            case R.id.LanguageCell:
                                fragment = new LanguageFragment();
                                break;
                        }
                        // Reached only by the rows that open a sub-screen.
                        App.showFragment(fragment, true, true, null);
                    }
                },
                150);


    }
}
