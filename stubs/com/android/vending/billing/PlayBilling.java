/*
 * Stand-in for Google Play billing, which can't be had here. It sells nothing: every purchase is
 * answered unpaid. Only a test's own call to setAnswerPaid(true) makes it answer paid.
 */
package com.android.vending.billing;

import android.app.Activity;

public final class PlayBilling {
    /**
     * Told the outcome of a purchase.
     */
    public interface PurchaseListener {
        void onPurchaseFinished(String sku, boolean paid);
    }

    private static boolean sAnswerPaid;

    private PlayBilling() {}

    /** For tests only: sets the answer to every later purchase. */
    public static void setAnswerPaid(boolean paid) {
        sAnswerPaid = paid;
    }

    public static void purchase(Activity activity, String sku, PurchaseListener listener) {
        listener.onPurchaseFinished(sku, sAnswerPaid);
    }
}
