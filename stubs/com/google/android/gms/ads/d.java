// Stand-in for the Google Mobile Ads SDK's ad request (d) and its builder (d.a_2).
package com.google.android.gms.ads;

import android.location.Location;

public final class d {
    public final Location location;

    d(Location location) {
        this.location = location;
    }

    public static final class a_2 {
        private Location location;

        /** Adds the user's location to the request. */
        public a_2 a(Location location) {
            this.location = location;
            return this;
        }

        /** Builds the request. */
        public d a() {
            return new d(location);
        }
    }
}
