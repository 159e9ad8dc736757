// Stand-in for Play Services' location-settings request and its builder.
package com.google.android.gms.location;

public class h {
    public static class a {
        public a a(LocationRequest request) {
            return this;
        }

        public a a(boolean alwaysShow) {
            return this;
        }

        public a b(boolean needBle) {
            return this;
        }

        public h a() {
            return new h();
        }
    }
}
