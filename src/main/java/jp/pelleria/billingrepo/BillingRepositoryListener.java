/*
 * Receives Play Billing events in three steps: purchases at the start of a flow, each purchase
 * with its response code, and each consume with its token.
 */
package jp.pelleria.billingrepo;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface BillingRepositoryListener {
    void onPurchasesStart(BillingResult billingResult, List<Purchase> purchasesResult);

    void onPurchaseFinished(Purchase purchase, int billingResponseCode);

    void onConsumeFinished(Purchase purchase, BillingResult billingResult, String purchaseToken);
}
