/*
 * Builds the Google Play Billing client with pending purchases enabled for one-time products and
 * the caller's listener attached for purchase updates. getInstance returns the stored instance
 * when one is set, and otherwise builds a client through setupBillingClient. The string constants
 * are public so other code can share them.
 */
package com.talralio.strukpom.bill;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.PurchasesUpdatedListener;

public class BillingClientSetup {

    public static final String ADVANCE_MIC_1 ="rocket";
    public static final String ADVANCE_MIC_2 ="helikopter";
    public static final String ADVANCE_MIC_3 ="skuter2";
    public static final String ADVANCE_MIC_4 ="sepeda2";
    public static final String ADVANCE_MIC_5 ="kopi2";
    public static final String ADVANCE_MIC_6 ="lolipop2";
    public static final String ADVANCE_MIC_7 ="chocolate";
    public static final String ADVANCE_MIC_8 ="cupcake";

    private static BillingClient instance = null;

    public static BillingClient getInstance(final Context context, PurchasesUpdatedListener listener) {
        if (instance == null) {
            return setupBillingClient(context, listener);
        }
        return instance;
    }

    /**
     * build() does not connect. The caller must call startConnection and wait for its setup
     * callback before querying or launching purchases.
     */
    private static BillingClient setupBillingClient(final Context context, PurchasesUpdatedListener listener) {
        return BillingClient.newBuilder(context).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).setListener(listener).build();
    }
}
