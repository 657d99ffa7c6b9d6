// Stand-in for Play Billing's PurchasesResponseListener (the library is not served here).
package com.android.billingclient.api;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, java.util.List<Purchase> purchases);
}
