package com.ralvolin.rtt.util;

import android.app.Activity;

import com.ralvolin.rtt.inappbilling.IabHelper;

/**
 * Buys an in-app item through IabHelper. The helper of the latest purchase is kept, so the
 * activity can hand it its onActivityResult.
 */
public class InAppPurchase {

    private static IabHelper currentHelper;

    /**
     * The helper of the latest purchase; before any, one with no purchase going, which handles no
     * result.
     */
    public static IabHelper getCurrentHelper() {
        if (currentHelper == null) {
            currentHelper = new IabHelper();
        }
        return currentHelper;
    }

    /**
     * callback runs only when the store reports sku bought; an unpaid or failed purchase ends
     * silently.
     */
    public static void startPurchase(final Activity activity, final String sku, final int requestCode, final InAppPurchaseCallback callback) {
        if (currentHelper != null) {
            currentHelper.dispose();
        }
        final IabHelper helper = new IabHelper();
        currentHelper = helper;

        helper.startSetup(activity, new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(boolean success) {
                if (!success) {
                    return;
                }
                helper.launchPurchaseFlow(activity, sku, requestCode, new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(boolean purchased, String purchasedSku) {
                        if (purchased && sku.equals(purchasedSku) && callback != null) {
                            callback.execute();
                        }
                    }
                });
            }
        });
    }

    public interface InAppPurchaseCallback {
        void execute();
    }
}
