/*
 * Exercises ad display and the ad-free subscription flow in the running app under Robolectric,
 * using helpers and the activity controller inherited from RunningApp. The first test taps the
 * remove-ads button in settings and checks that nothing is bought until a purchase is granted on
 * the billing client. After that it checks that the purchase is acknowledged, the preference flag
 * is set and the settings screen hides its button and ad. The second test checks that ad requests
 * carry the map's last location and that rotating to landscape brings a new leaderboard ad. It
 * then checks that a granted purchase followed by pause and resume leaves the ad container hidden
 * and empty.
 */
package com.velnovel.nauticalnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AdsAndBillingTest extends RunningApp {

    @Test
    public void removeAdsEndsUnpaidUntilAPurchaseIsGiven() {
        MainActivity main = startMain();
        assertFalse(Prefs.subscribedAdFree);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ad_container).getVisibility());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View removeAds = settings.findViewById(R.id.btn_remove_ads);
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        tap(removeAds);
        // Tapping alone shows no toast, sets no flag and records no purchase.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(Prefs.subscribedAdFree);
        assertTrue(Billing.purchases.get().isEmpty());

        BillingClient.grantPurchase("mw_ad_free_monthly");
        // Queued work runs here, so the granted purchase is handled before the checks below.
        idle();
        assertTrue(Prefs.subscribedAdFree);
        assertEquals(1, Billing.purchases.get().size());
        assertTrue(Billing.purchases.get().get(0).isAcknowledged());
        assertEquals("Thank you for subscribing. If you continue to see ads please restart the app.",
                ((TextView) settings.findViewById(R.id.txt_remove_ads)).getText().toString());
        assertEquals(View.GONE, removeAds.getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.ad_container).getVisibility());
    }

    @Test
    public void adsCarryTheLocationReloadOnRotationAndStayAwayWhenAdFree() {
        MainActivity main = startMain();
        AdView ad = main.findViewById(R.id.adView);
        assertEquals("Ad", ad.getText().toString());
        assertSame(MapController.lastLocation, ad.lastRequest.location);

        Configuration landscape = new Configuration(main.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        AdView leaderboard = main.findViewById(R.id.adView);
        // After the configuration change the view found is a new object, not the portrait ad.
        assertNotSame(ad, leaderboard);
        assertSame(AdSize.LEADERBOARD, leaderboard.adSize);
        assertEquals(main.getString(R.string.ad_top_leaderboard), leaderboard.adUnitId);
        assertSame(MapController.lastLocation, leaderboard.lastRequest.location);

        BillingClient.grantPurchase("mw_ad_free_monthly");
        // Unlike the first test there is no idle call; the checks rely on the pause and resume
        // cycle alone.
        controller.pause().resume();
        ViewGroup container = main.findViewById(R.id.ad_container);
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, container.getChildCount());
    }
}
