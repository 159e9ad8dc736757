// Stand-in for Play Services' location services: the API name and the settings check.
package com.google.android.gms.location;

public class LocationServices {
    public static final String API = "LocationServices.API";
    public static final SettingsApi SettingsApi = new SettingsApi();
}
