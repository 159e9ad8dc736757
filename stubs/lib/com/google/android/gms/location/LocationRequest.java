// Stand-in for Play Services' location request.
package com.google.android.gms.location;

public class LocationRequest {
    public static LocationRequest a() {
        return new LocationRequest();
    }
}
