// Stand-in for the in-app billing client (no store is reachable): it always answers unpaid.
// The owned list is empty and a purchase ends in the handler's error callback. Only a test's
// own call to setOwnedForTest may add an owned product; no app code calls it.
package com.a.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class c {

    /** Billing events: purchased, error, initialised, purchase history restored. */
    public interface b {
        void a(String productId, h details);

        void a(int errorCode, Throwable error);

        void b();

        void a();
    }

    /** Error code handed to the handler when a purchase is asked for: billing unavailable. */
    private static final int BILLING_UNAVAILABLE = 3;

    private final b handler;
    private final List<String> owned = new ArrayList<>();

    /** Whether the billing service is available: the stand-in is always there. */
    public static boolean a(Context context) {
        return true;
    }

    public c(Context context, String licenseKey, String merchantId, b handler) {
        this.handler = handler;
    }

    /** Initialise: reports "initialised" to the handler. */
    public void c() {
        handler.b();
    }

    /** Ids of the owned products: empty unless a test has set one. */
    public List<String> e() {
        return new ArrayList<>(owned);
    }

    /** Purchase: nothing can be bought, so the handler gets an error. */
    public void a(Activity activity, String productId) {
        handler.a(BILLING_UNAVAILABLE, new IllegalStateException("billing unavailable: " + productId));
    }

    /** Activity result: the stand-in starts no purchase flow, so it handles none. */
    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** For tests only: marks a product as owned. */
    public void setOwnedForTest(String productId) {
        owned.add(productId);
    }
}
