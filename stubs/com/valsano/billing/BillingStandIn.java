// Stand-in of the app store's billing service, which can't be had here: it answers every purchase
// as not paid. Only a test's own call to setPaidForTest makes it answer paid.
package com.valsano.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class BillingStandIn {

    /** The store's answer to a purchase. */
    public interface Listener {
        void onPurchaseFinished(String product, boolean paid);
    }

    private static boolean paid = false;

    /** For tests only: whether the next purchases are answered as paid. */
    public static void setPaidForTest(boolean value) {
        paid = value;
    }

    /** Asks for the product's purchase; the answer comes on the main thread, as the store's does. */
    public static void purchase(Activity activity, final String product, final Listener listener) {
        final boolean answer = paid;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onPurchaseFinished(product, answer);
            }
        });
    }
}
