/*
 * Wraps a single Play Billing client in static state shared by the whole app. initialize builds
 * the client once and starts the connection. When setup succeeds, the current subscriptions are
 * loaded into purchases and any unacknowledged ones are acknowledged; subscription details are
 * then requested, and every registered listener gets onConnected. New purchases arrive through the
 * client's update listener, are appended to purchases and are forwarded to listeners. A dropped
 * connection reconnects straight away. endConnection clears the client, which turns the
 * null-checked calls into no-ops until initialize runs again.
 */
package com.velnovel.nauticalnav;

import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class Billing {
    /**
     * Null before initialize and after endConnection; the null checks below depend on that.
     */
    public static BillingClient billingClient;

    /**
     * Holds the latest subscription purchases; loadSubscriptionPurchases replaces the list and
     * handlePurchase appends to it.
     */
    public static final AtomicReference<List<Purchase>> purchases = new AtomicReference<>();
    /**
     * Listeners are stored under a caller-chosen name; adding under an existing name replaces the
     * earlier listener.
     */
    public static final AtomicReference<HashMap<String, BillingListener>> listeners = new AtomicReference<>();

    static {
        // Starts with empty collections, so readers never see null before the first query.
        purchases.set(new ArrayList<>());
        listeners.set(new HashMap<>());
    }

    /**
     * BillingListener provides callers with a way to respond to billing changes.
     */
    public interface BillingListener {
        void onConnected();

        void onSkuDetails(List<SkuDetails> skuDetailsList);

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    /**
     * Attempt to reconnect to the client if the connection was interrupted.
     */
    static void reconnect() {
        // Reuses the existing client and does nothing once endConnection has cleared it.
        startConnection();
    }

    /**
     * Launches the purchase flow.
     *
     * @param skuDetails The SkuDetails instance.
     */
    public static void launchPurchase(SkuDetails skuDetails) {
        BillingFlowParams.Builder flowBuilder = BillingFlowParams.newBuilder();
        flowBuilder.setSkuDetails(skuDetails);
        BillingFlowParams flowParams = flowBuilder.build();
        // Expects initialize to have built billingClient. A non-OK immediate response is shown as
        // a toast with the numeric code; the purchase outcome itself arrives later through the
        // update listener set in initialize.
        int response = Billing.billingClient.launchBillingFlow(App.activity, flowParams).getResponseCode();
        if (response != BillingClient.BillingResponseCode.OK) {
            Toast.makeText(App.activity, "error response code: " + response, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Remove a listener so it does not get invoked.
     */
    public static void removeListener(String listenerName) {
        listeners.get().remove(listenerName);
    }

    /**
     * Register a listener to billing changes.
     */
    public static void addListener(String listenerName, BillingListener billingListener) {
        listeners.get().put(listenerName, billingListener);
    }

    /**
     * Query the subscription details and pass them to the listeners.
     */
    public static void querySkuDetails() {
        if (Billing.billingClient == null) {
            return;
        }

        List<String> skuList = new ArrayList<>();
        // Only the ad-free monthly subscription is queried.
        skuList.add("mw_ad_free_monthly");

        SkuDetailsParams.Builder params = SkuDetailsParams
                .newBuilder();
        params.setSkusList(skuList);
        params.setType(BillingClient.SkuType.SUBS);

        Billing.billingClient.querySkuDetailsAsync(
                params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult responseCode, List<SkuDetails> skuDetailsList) {
                        // Listeners are told only on an OK result; other results are dropped
                        // without notice.
                        if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            for (BillingListener billingListener : listeners.get().values()) {
                                billingListener.onSkuDetails(skuDetailsList);
                            }
                        }
                    }
                });
    }

    private static void acknowledgePurchase(Purchase purchase) {
        if (Billing.billingClient == null) {
            return;
        }

        // A purchase that is already acknowledged needs no further call.
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams.Builder ackBuilder = AcknowledgePurchaseParams.newBuilder();
            ackBuilder.setPurchaseToken(purchase.getPurchaseToken());
            AcknowledgePurchaseParams ackParams = ackBuilder.build();
            Billing.billingClient.acknowledgePurchase(ackParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                }
            });
        }
    }

    /**
     * Query for the latest subscriptions list.
     */
    public static void loadSubscriptionPurchases() {
        try {
            if (Billing.billingClient == null) {
                AppLogger.logWarning("error: billing client was null.");
                return;
            }
            // queryPurchases returns synchronously, so purchases is updated before startConnection
            // goes on to notify listeners.
            Purchase.PurchasesResult result = Billing.billingClient.queryPurchases(BillingClient.SkuType.SUBS);
            List<Purchase> foundSubscriptions = result.getPurchasesList();

            if (foundSubscriptions == null) {
                return;
            }

            // Replaces rather than merges, so purchases appended earlier by handlePurchase are
            // dropped here.
            purchases.set(foundSubscriptions);

            for (Purchase purchase : foundSubscriptions) {
                if (!purchase.isAcknowledged()) {
                    acknowledgePurchase(purchase);
                }
            }
        } catch (Exception exception) {
            // Exceptions are logged and not rethrown.
            AppLogger.logMessage("error loadSubscriptionPurchases: " + exception.getMessage());
        }
    }

    private static void handlePurchase(Purchase purchase) {
        purchases.get().add(purchase);

        // Pending purchases are kept in the list but not acknowledged here.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            acknowledgePurchase(purchase);
        }
    }

    /**
     * Setup the purchases listener.
     */
    public static void initialize() {
        try {
            // Repeated calls keep the existing client and its connection.
            if (Billing.billingClient != null) {
                return;
            }

            BillingClient.Builder builder = BillingClient.newBuilder(App.activity);
            // The library's builder rejects build() unless pending purchases are enabled.
            builder.enablePendingPurchases();
            builder.setListener(new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {
                    // The response code picks the path: OK stores each purchase, a cancel stays
                    // silent, and the other codes show a toast.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (purchaseList == null) {
                            return;
                        }
                        for (Purchase purchase : purchaseList) {
                            handlePurchase(purchase);
                        }
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                        // no message when the user cancels
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        Toast.makeText(App.activity, "You already own this item.", Toast.LENGTH_SHORT).show();
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
                        Toast.makeText(App.activity, "This item is currently not available.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(App.activity, "Please retry. Billing error code: " + billingResult.getResponseCode(), Toast.LENGTH_SHORT).show();
                    }

                    // Listeners are told for every response code, with purchaseList possibly null,
                    // so they must check it.
                    for (BillingListener billingListener : listeners.get().values()) {
                        billingListener.onPurchasesUpdated(purchaseList);
                    }
                }
            });

            billingClient = builder.build();
            startConnection();
        } catch (Exception ex) {
            Toast.makeText(App.activity, ex.getMessage(), Toast.LENGTH_SHORT).show();
            AppLogger.logMessage(ex.getMessage());
            // Clears any half-built client so the next initialize tries again.
            endConnection();
        }
    }

    private static void startConnection() {
        if (Billing.billingClient == null) {
            return;
        }

        Billing.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Purchases are loaded before onConnected fires, so listeners that read purchases
                // see the fresh list; a failed setup notifies no one.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Billing.loadSubscriptionPurchases();
                    Billing.querySkuDetails();

                    for (BillingListener billingListener : listeners.get().values()) {
                        billingListener.onConnected();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Starts a new connection on the same client right away.
                Billing.reconnect();
            }
        });
    }

    public static void endConnection() {
        if (Billing.billingClient != null) {
            // Releases the client's connection; clearing the field lets initialize build a new
            // client.
            Billing.billingClient.endConnection();
            billingClient = null;
        }
    }
}
