// Stand-in setup of the phone that Robolectric plays: Bluetooth LE present and switched on, the
// network location provider on and the location permission granted, as a user would have it, all
// settled before the app starts: the app's receivers, which App.onCreate registers first under
// Robolectric, are off while the phone changes, as on a phone set up before the app ran. With real
// graphics its display draws the window's frames as the main looper runs, as a phone's does.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.PrivoBex.SoundBooster.BoosterBluetooth;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowView;

public class Phone {
    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        BoosterBluetooth.registerReceivers(false);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        if (ShadowView.useRealGraphics()) {
            ShadowView.setUseRealDrawTraversals(true);
        }
        // the broadcasts of the setup are delivered now, not after the app has started
        shadowOf(Looper.getMainLooper()).idle();
        BoosterBluetooth.registerReceivers(true);
    }
}
