package com.ralvolin.rtt.inappbilling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Talks to the store's billing service: setup, one purchase flow at a time, and the flow's
 * result, which the activity hands on from onActivityResult.
 */
public class IabHelper {

    private boolean mSetupDone = false;
    private boolean mDisposed = false;
    private int mRequestCode;
    private String mPurchasingSku;
    private String mPayload;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public void startSetup(Context context, OnIabSetupFinishedListener listener) {
        mSetupDone = !mDisposed
                && InAppBillingService.isBillingSupported(context.getPackageName()) == InAppBillingService.RESULT_OK;
        if (listener != null) {
            listener.onIabSetupFinished(mSetupDone);
        }
    }

    /**
     * Starts the store's purchase screen for sku. Its result comes through handleActivityResult
     * with requestCode; without setup the purchase ends unpaid at once.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        if (!mSetupDone || mDisposed) {
            if (listener != null) {
                listener.onIabPurchaseFinished(false, sku);
            }
            return;
        }
        mRequestCode = requestCode;
        mPurchasingSku = sku;
        mPayload = UUID.randomUUID().toString();
        mPurchaseListener = listener;
        InAppBillingService.launchPurchase(activity, sku, requestCode, mPayload);
    }

    /**
     * False when the result is not the one of a purchase flow started here. Otherwise the
     * listener hears whether sku was bought: the store answered OK with purchase data for that sku,
     * in the purchased state, carrying this flow's payload.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mDisposed || mPurchaseListener == null || requestCode != mRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        String sku = mPurchasingSku;
        mPurchaseListener = null;
        mPurchasingSku = null;

        boolean purchased = false;
        if (resultCode == Activity.RESULT_OK && data != null
                && data.getIntExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.RESULT_USER_CANCELED) == InAppBillingService.RESULT_OK) {
            purchased = isPurchaseOf(data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA), sku);
        }
        listener.onIabPurchaseFinished(purchased, sku);
        return true;
    }

    public void dispose() {
        mDisposed = true;
        mSetupDone = false;
        mPurchaseListener = null;
    }

    private boolean isPurchaseOf(String purchaseData, String sku) {
        if (purchaseData == null) {
            return false;
        }
        try {
            JSONObject purchase = new JSONObject(purchaseData);
            return sku.equals(purchase.optString("productId"))
                    && purchase.optInt("purchaseState", -1) == 0
                    && mPayload.equals(purchase.optString("developerPayload"));
        } catch (JSONException e) {
            return false;
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(boolean success);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(boolean purchased, String sku);
    }
}
