// Stand-in for Play Services' location-settings result: its status, handed to the callback.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.g;

public class i {
    private final Status status;

    i(Status status) {
        this.status = status;
    }

    public Status a() {
        return status;
    }

    public void a(g<i> callback) {
        callback.a(this);
    }
}
