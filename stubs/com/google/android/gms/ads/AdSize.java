// Stand-in for the Google Mobile Ads SDK's AdSize.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize LEADERBOARD = new AdSize(728, 90);

    public final int width;
    public final int height;

    AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
