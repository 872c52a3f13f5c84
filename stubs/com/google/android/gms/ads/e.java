// Stand-in for the Google Mobile Ads SDK's ad size (e); k is the leaderboard size.
package com.google.android.gms.ads;

public final class e {
    public static final e k = new e(728, 90);

    public final int width;
    public final int height;

    e(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
