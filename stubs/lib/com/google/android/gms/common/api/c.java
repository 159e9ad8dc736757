// Stand-in for Play Services' API client: keeps the context that the location-settings check reads.
package com.google.android.gms.common.api;

import android.content.Context;

public class c {
    public final Context context;

    c(Context context) {
        this.context = context;
    }

    public void b() {
        // connect: nothing to connect to on the phone itself
    }

    public static class a {
        private final Context context;

        public a(Context context) {
            this.context = context;
        }

        public a a(String api) {
            return this;
        }

        public c b() {
            return new c(context);
        }
    }
}
