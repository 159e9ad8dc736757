/*
 * Checks start-up first: the home screen, the order of the drawer items, and that an LE scan
 * callback has been registered. It then walks each drawer item and each settings row to its
 * screen, or to a browser intent for the shop and help items. Last, it drives the readiness check
 * through a denied location permission, a disabled Bluetooth adapter and a disabled network
 * location provider, and looks at the request each case produces.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.Menu;

import com.insideperformance.insideperformance.insideperformance.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Start, the drawer and every screen it opens; the readiness steps before scanning. */
public class StartTest extends AppTestBase {
    @Test
    public void startShowsHomeInTheDrawerAndScans() {
        start();
        assertTrue(screen() instanceof HomeFragment);
        Menu menu = ((android.support.design.widget.NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        int[] order = {R.id.nav_home, R.id.nav_setting, R.id.nav_demomodus, R.id.nav_shop, R.id.nav_help, R.id.nav_support, R.id.download_center};
        for (int i = 0; i < order.length; i++) {
            assertEquals(order[i], menu.getItem(i).getItemId());
        }
        assertTrue(menu.getItem(0).isChecked());
        // A registered LE scan callback shows that scanning began without any further action.
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void drawerAndSettingsRowsOpenEveryScreen() {
        start();
        ShadowActivity shadow = shadowOf(activity);
        // Null marks the shop and help items, which open a browser instead of a screen, and the
        // browser array uses the same indices.
        Class<?>[] drawerScreens = {HomeFragment.class, SettingsFragment.class, HomeFragment.class, null, null, SupportFragment.class, DownloadCenterFragment.class};
        String[] browser = {null, null, null, string(R.string.shop_address), string(R.string.help_address)};
        for (int i = 0; i < drawerScreens.length; i++) {
            openDrawerItem(i);
            if (drawerScreens[i] == null) {
                Intent intent = shadow.getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, intent.getAction());
                assertEquals(browser[i], intent.getDataString());
            } else {
                assertEquals(drawerScreens[i], screen().getClass());
                // Home and the demo item both show HomeFragment but set different firmware limits:
                // 236 for home and 237 for demo.
                if (i == 0 || i == 2) {
                    assertEquals(i == 2 ? 237 : 236, App.getFirmwareVersionLimit());
                }
            }
        }
        tap(R.id.diagnosticButton);
        assertTrue(screen() instanceof DiagnoseFragment);
        back();

        String[] rows = {"Changing_Method", "Active_Profiles", "Starter_Profile", "City_Highway_Mode", "Volume_change", "LanguageCell"};
        Class<?>[] rowScreens = {ChangingMethodFragment.class, ActiveProfilesFragment.class, StarterProfilesFragment.class,
                CityHighwayFragment.class, VolumeChangeFragment.class, LanguageFragment.class};
        // Each settings row opens its own screen, and going back after each one returns to
        // Settings for the next tap.
        openDrawerItem(1);
        for (int i = 0; i < rows.length; i++) {
            tap(rows[i]);
            assertEquals(rowScreens[i], screen().getClass());
            back();
        }
    }

    @Test
    public void readinessAsksForPermissionThenBluetoothThenLocation() {
        Context app = RuntimeEnvironment.getApplication();
        // With coarse location denied, start asks the system for it and shows no dialog of its
        // own.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        start();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull("only the system's request shows", dialog());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Once the permission is granted but the adapter is off, the check asks to enable
        // Bluetooth with request code 1.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BoosterBluetooth.ensureBluetoothReady();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(1, request.requestCode);

        // With the network location provider also off, the next request opens location settings
        // with code 100.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        BoosterBluetooth.ensureBluetoothReady();
        request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, request.intent.getAction());
        assertEquals(100, request.requestCode);
    }
}
