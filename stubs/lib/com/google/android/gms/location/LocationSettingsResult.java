// Stand-in for Play Services' location-settings result: its status, handed to the callback.
package com.google.android.gms.location;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public class LocationSettingsResult {
    private final Status status;

    LocationSettingsResult(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public void setResultCallback(ResultCallback<LocationSettingsResult> callback) {
        callback.onResult(this);
    }
}
