// Stand-in for Play Services' location services: the settings check answers from the phone's own
// location settings, 0 when the network provider is on, else 6 with a resolution that opens the
// location settings.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.c;

public class g {
    public static final String a = "LocationServices.API";
    public static final SettingsApi d = new SettingsApi();

    public static class SettingsApi {
        public i a(c client, h request) {
            LocationManager manager = (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
            if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                return new i(new Status(0, null));
            }
            return new i(new Status(6, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
        }
    }
}
