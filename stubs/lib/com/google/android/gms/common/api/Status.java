// Stand-in for Play Services' status: a code (see LocationSettingsStatusCodes) and the intent that
// resolves it.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class Status {
    private final int code;
    private final Intent resolution;

    public Status(int code, Intent resolution) {
        this.code = code;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return code;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (resolution == null) {
            throw new IntentSender.SendIntentException("no resolution");
        }
        // Starts a plain Intent; Play Services' Status sends a PendingIntent instead.
        activity.startActivityForResult(resolution, requestCode);
    }
}
