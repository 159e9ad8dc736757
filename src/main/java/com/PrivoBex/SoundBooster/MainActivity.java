/*
 * Hosts the app's fragment screens and side drawer, and keeps the shared App and BoosterBluetooth
 * state in step with its lifecycle. onCreate registers it as the current activity, sets up the
 * progress HUD and picks the first fragment. Drawer items and the Back key then swap fragments
 * through App.showFragment. Bluetooth scanning starts once a permission, Bluetooth-enable or
 * location-service request comes back granted and ensureBluetoothReady agrees. Scanning stops in
 * onPause and restarts in onResume.
 */
package com.PrivoBex.SoundBooster;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;

import com.insideperformance.insideperformance.insideperformance.R;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Home and demo mode open the same HomeFragment and differ only in the firmware version
        // limit set first. Shop and help hand an address from string resources to whatever handles
        // ACTION_VIEW. Returning true marks any tapped item as selected, including IDs not listed.
        switch (item.getItemId()) {
            case R.id.nav_home: App.setFirmwareVersionLimit(236); App.showFragment(new HomeFragment(), false, false, null); break;
            case R.id.nav_setting: App.showFragment(new SettingsFragment(), false, false, null); break;
            case R.id.nav_demomodus: App.setFirmwareVersionLimit(237); App.showFragment(new HomeFragment(), false, false, null); break;
            case R.id.nav_shop: startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(App.getAppContext().getResources().getString(R.string.shop_address)))); break;
            case R.id.nav_help: startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(App.getAppContext().getResources().getString(R.string.help_address)))); break;
            case R.id.nav_support: App.showFragment(new SupportFragment(), false, false, null); break;
            case R.id.download_center: App.showFragment(new DownloadCenterFragment(), false, false, null); break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 answers the Bluetooth-enable request and 100 the location-service request. Both
        // start scanning only if ensureBluetoothReady now returns true, and any other code is
        // ignored.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                App.logInfo("Bluetooth enable request granted");
                if (BoosterBluetooth.ensureBluetoothReady()) {
                    BoosterBluetooth.setScanning(true);
                }
            } else {
                App.logInfo("Bluetooth enable request denied");
            }
        } else if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                App.logInfo("location service enable request granted");
                if (BoosterBluetooth.ensureBluetoothReady()) {
                    BoosterBluetooth.setScanning(true);
                }
            } else {
                App.logInfo("location service enable request denied");
            }
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null) {
            if(drawer.isDrawerOpen(Gravity.START)) {
                drawer.closeDrawer(Gravity.START);
            }  else {
                // A running flash (HUD showing and flash step not 0) takes priority over
                // navigation, so Back offers to cancel programming instead of leaving the screen.
                if (App.isProgressShowing() && BoosterBluetooth.getFlashStep() != 0) {
                    App.showCancelProgrammingDialog();
                } else {
                    // Secondary screens go back to Home and the language screen to Settings. On
                    // the diagnostic transfer screen Back does nothing, and any other fragment
                    // gets the default behaviour.
                    Fragment currentFragment = App.getCurrentFragment();
                    if (currentFragment instanceof SettingsFragment || currentFragment instanceof SupportFragment || currentFragment instanceof DownloadCenterFragment) {
                        App.showFragment(new HomeFragment(), true, false, null);
                    } else if (currentFragment instanceof LanguageFragment) {
                        App.showFragment(new SettingsFragment(), true, false, null);
                    } else if (!(currentFragment instanceof DiagnosticTransferFragment)) {
                        super.onBackPressed();
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A second instance launched into an existing task closes at once, leaving the running one
        // in place.
        if (!isTaskRoot()) {
            finish();
        } else {
            App.applyLanguage();
            setContentView(R.layout.activity_main);
            App.setCurrentActivity(this);
            App.initProgressHud(this);

            // A first screen is chosen only on a fresh start; after recreation the restored
            // fragment stays. The download-center extra wins if both extras are set.
            if (savedInstanceState == null) {
                if (getIntent().getBooleanExtra("DownloadCenterFragment", false)) {
                    App.showFragment(new DownloadCenterFragment(), true, false, null);
                } else if(getIntent().getBooleanExtra("LanguageFragment", false)){
                    App.showFragment(new LanguageFragment(), false, false, null);
                } else {
                    App.showFragment(new HomeFragment(), false, false, null);
                }
            }
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);
            App.setDrawerLayout((DrawerLayout)(findViewById(R.id.drawer_layout)));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Counterpart of onResume: navigation is paused and scanning stopped while the activity is
        // hidden.
        App.setNavigationPaused(true);
        BoosterBluetooth.setBackgroundTimer(true);
        BoosterBluetooth.setScanning(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 2) {
            // Code 2 is the location permission request. An empty result array, as when the
            // request is interrupted, counts as denied, and only the first result is checked.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                App.logInfo("Location access granted");
                if (BoosterBluetooth.ensureBluetoothReady()) {
                    BoosterBluetooth.setScanning(true);
                }
            } else {
                App.logInfo("Location access denied");
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // ViewList also registers itself as current, so on return the HUD is rebuilt for this
        // activity before it is used again.
        if (App.getCurrentActivity() != this)
        {
            App.setCurrentActivity(this);
            App.initProgressHud(this);
        }

        App.setNavigationPaused(false);
        BoosterBluetooth.setBackgroundTimer(false);
        // Scanning is not restarted while a PIN code entry is pending, or when location permission
        // or Bluetooth is missing.
        if (BoosterBluetooth.getConnectionState() != BoosterBluetooth.ConnectionState.connectionStatePincodePending &&
                BoosterBluetooth.hasLocationPermission() &&
                BoosterBluetooth.isBluetoothEnabled()) {
            BoosterBluetooth.setScanning(true);
        }
        App.restoreNavigation();
    }
}
