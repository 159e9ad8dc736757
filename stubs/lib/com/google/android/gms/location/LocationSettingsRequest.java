// Stand-in for Play Services' location-settings request and its builder.
package com.google.android.gms.location;

public class LocationSettingsRequest {
    public static class Builder {
        /**
         * Ignores its settings, which Play Services' builder keeps.
         */
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public Builder setAlwaysShow(boolean alwaysShow) {
            return this;
        }

        public Builder setNeedBle(boolean needBle) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
