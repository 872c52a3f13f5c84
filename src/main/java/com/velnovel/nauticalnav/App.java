/*
 * Holds the app-wide static state (main activity, fragment and location managers, device id,
 * version name) and small helpers that depend on it. init must run first with the main activity.
 * It sets activity before Prefs.load runs, since Prefs, Billing and the helpers here all read
 * App.activity. It then registers a billing listener before Billing.initialize, so the listener is
 * already in place when the connection reports back. That listener keeps Prefs.subscribedAdFree in
 * line with the ad-free subscription found in Billing.purchases.
 */
package com.velnovel.nauticalnav;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

public enum App {
    THIS;

    public static String androidId = "";
    public static Activity activity;
    public static LocationManager locationManager;
    public static FragmentManager fragmentManager;
    public static String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET
    };

    public static String versionName;

    public static void init(Activity mainActivity) {
        try {
            // If the lookup throws, versionName keeps its previous value (null on a first run) and
            // init carries on.
            PackageInfo pInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {

        }

        // Must come before Prefs.load, which reads its settings through App.activity.
        activity = mainActivity;
        AppLogger.initLogger(activity);
        Prefs.load();
        fragmentManager = activity.getFragmentManager();

        // Settings.Secure can return null, so the id is reset to an empty string for callers that
        // compare or concatenate it.
        androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            androidId = "";
        }

        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        // Listeners are keyed by name, so removing and then adding under the class name leaves a
        // single App listener even when init runs again for a recreated activity.
        Billing.removeListener(App.class.getName());
        Billing.addListener(App.class.getName(), new Billing.BillingListener() {
            @Override
            public void onConnected() {
                // Billing loads the subscription list before it calls onConnected, so an empty
                // list here means no subscription exists and ads are turned back on.
                if (Billing.purchases.get().size() == 0) {
                    Prefs.subscribedAdFree = false;
                }

                // Only the ad-free monthly product counts; a purchase of it that is still pending
                // sets the flag to false.
                for (Purchase purchase : Billing.purchases.get()) {
                    if (purchase.getSku().equals("mw_ad_free_monthly")) {
                        Prefs.subscribedAdFree = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
                    }
                }
            }

            @Override
            public void onSkuDetails(List<SkuDetails> skuDetailsList) {

            }

            @Override
            public void onPurchasesUpdated(List<Purchase> purchases) {

                // Billing forwards its update list even for failed or cancelled results, where the
                // list can be null.
                if (purchases == null) {
                    return;
                }

                for (Purchase purchase : purchases) {
                    if (purchase.getSku().equals("mw_ad_free_monthly")) {
                        Prefs.subscribedAdFree = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
                    }
                }
            }
        });

        Billing.initialize();
    }

    /**
     * Swaps the fragment in the container with a fade and records it on the back stack, so Back
     * restores the previous fragment. Failures, such as committing after the activity state is
     * saved, are logged instead of thrown.
     */
    public static void replaceFragment(Fragment fragment, int resId) {
        try {

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.animator.fade_in, R.animator.fade_out, R.animator.fade_in, R.animator.fade_out);
            transaction.replace(resId, fragment);
            transaction.addToBackStack(null);

            transaction.commit();
        } catch (Exception exception) {
            AppLogger.logMessage("in App.ReplaceFragment: " + GeoUtils.stackTraceToString(exception));
        }
    }

    /**
     * Pops the top back-stack entry and also removes whatever fragment currently sits in the
     * container; errors are only logged.
     */
    public static void removeFragment(int resId) {
        try {

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            fragmentManager.popBackStack();
            transaction.remove(fragmentManager.findFragmentById(resId)).commit();
        } catch (Exception exception) {
            AppLogger.logMessage("in App.RemoveFragment: " + GeoUtils.stackTraceToString(exception));
        }
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which is treated as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static int dpToPx(int dp) {
        float density = App.activity.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28.
        return (int) (dp * density + 0.5F);
    }

    public static int spToPx(int sp) {
        float scaledDensity = App.activity.getResources().getDisplayMetrics().scaledDensity;
        // Same rounding, but with scaledDensity, which also reflects the user's font-size setting.
        return (int) (sp * scaledDensity + 0.5F);
    }
}
