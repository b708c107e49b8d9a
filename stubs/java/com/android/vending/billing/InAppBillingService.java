/*
 * Stand-in for the store's in-app billing service (Google Play's billing, reached through the
 * store app): neither the store nor its service exists on a JVM or under Robolectric. It answers
 * as the store does for a user who has not paid: billing is supported, nothing is owned, and a
 * purchase flow ends cancelled, unpaid. The paid flag is for test code only; the app never sets
 * it, and no key, setting or start does.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

public final class InAppBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    /** Result extras of a purchase flow. */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

    /** Whether purchase flows end paid. Only test code sets it to true. */
    public static volatile boolean paid = false;

    private InAppBillingService() {
    }

    public static int isBillingSupported(String packageName) {
        return RESULT_OK;
    }

    /**
     * The store's purchase screen for sku. It ends at once, and its result reaches activity's
     * onActivityResult under requestCode on the main thread, as the system hands on the result of
     * an activity started for result. Unpaid: RESULT_CANCELED with RESPONSE_CODE
     * RESULT_USER_CANCELED. Paid: RESULT_OK with RESPONSE_CODE RESULT_OK and the purchase data
     * (productId, packageName, purchaseState 0, developerPayload, purchaseTime) as JSON.
     */
    public static void launchPurchase(final Activity activity, String sku, final int requestCode, String payload) {
        final Intent data = new Intent();
        final int resultCode;
        if (paid) {
            JSONObject purchase = new JSONObject();
            try {
                purchase.put("productId", sku);
                purchase.put("packageName", activity.getPackageName());
                purchase.put("purchaseState", 0);
                purchase.put("developerPayload", payload);
                purchase.put("purchaseTime", System.currentTimeMillis());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            data.putExtra(RESPONSE_CODE, RESULT_OK);
            data.putExtra(INAPP_PURCHASE_DATA, purchase.toString());
            resultCode = Activity.RESULT_OK;
        } else {
            data.putExtra(RESPONSE_CODE, RESULT_USER_CANCELED);
            resultCode = Activity.RESULT_CANCELED;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    onActivityResult.setAccessible(true);
                    onActivityResult.invoke(activity, requestCode, resultCode, data);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
