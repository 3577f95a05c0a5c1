/*
 * Wraps the Play Billing client for one-time (INAPP) products. startDataSourceConnections builds
 * the client and connects, and a successful setup both loads product details into an in-memory map
 * and queries purchases the user already owns. Purchases from that query or from
 * onPurchasesUpdated go through processPurchases, which keeps purchased ones that pass
 * isSignatureValid and reports each to the registered BillingRepositoryListener from a coroutine
 * on the IO dispatcher. launchBillingFlow reads the details map, so it can only start a purchase
 * once details for that SKU have arrived. setListener and startDataSourceConnections must both run
 * before any callback or public method, since both fields are lateinit.
 */
package jp.pelleria.billingrepo

import android.app.Activity
import android.app.Application
import android.util.Log

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * This class manages Play Billing: restore purchase and process purchase.
 */
class BillingRepository(private val application: Application) : PurchasesUpdatedListener,
    BillingClientStateListener {

    /**
     * Created by startDataSourceConnections; any public method called before that throws, because
     * the lateinit property is still uninitialized.
     */
    private lateinit var mBillingClient: BillingClient
    private lateinit var mRepositoryListener: BillingRepositoryListener
    /**
     * Keyed by SKU and filled only from querySkuDetailsAsync callbacks, so a repeated SKU replaces
     * its earlier entry; launchBillingFlow is its only reader.
     */
    private var mSkuDetailMap = mutableMapOf<String, SkuDetails>()

    fun setListener(listener: BillingRepositoryListener) {
        mRepositoryListener = listener
    }

    fun startDataSourceConnections() {
        Log.d(LOG_TAG, "startDataSourceConnections")
        instantiatePlayBillingService()
        connectToPlayBillingService()
    }

    private fun instantiatePlayBillingService() {
        mBillingClient = BillingClient.newBuilder(application.applicationContext)
            .enablePendingPurchases().setListener(this).build()
    }

    private fun connectToPlayBillingService() {
        Log.d(LOG_TAG, "connectToPlayBillingService")
        // Skips startConnection when the client already reports ready, so reconnect calls from a
        // disconnect or from SERVICE_DISCONNECTED do not open a second connection.
        if (!mBillingClient.isReady) {
            mBillingClient.startConnection(this)
        }
    }

    /**
     * This is the callback for when connection to the Play [BillingClient] has been successfully established.
     * It might make sense to get [SkuDetails] and [Purchase]s at this point.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // The BillingClient is ready. You can query purchases here.
                Log.d(LOG_TAG, "onBillingSetupFinished successfully")
                // Both calls need a connected client, which is why they wait for the OK setup
                // result rather than running in startDataSourceConnections.
                initSkuDetailMap(BillingItem.idList)
                queryPurchasesAsync()
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                Log.d(LOG_TAG, "onBillingSetupFinished " + formatMessageByBillingResult(billingResult))
            }

            else -> {
                Log.d(LOG_TAG, "onBillingSetupFinished ${formatMessageByBillingResult(billingResult)}")
            }
        }
    }

    /**
     * This is the callback for when connection to the Play [BillingClient] has been lost.
     */
    override fun onBillingServiceDisconnected() {
        Log.d(LOG_TAG, "onBillingServiceDisconnected")
        // Reconnects at once on every disconnect; a failed setup, by contrast, is only logged in
        // onBillingSetupFinished and never retried.
        connectToPlayBillingService()
    }

    /**
     * Call query purchase API of Play Billing Service, log the result, then process the purchases result.
     */
    fun queryPurchasesAsync() {
        Log.d(LOG_TAG, "queryPurchasesAsync called")
        val purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP)
        Log.d(LOG_TAG, "queryPurchasesAsync INAPP results: ${purchasesResult.purchasesList?.size}")
        // A null list becomes empty, so that query produces no onPurchaseFinished call at all.
        processPurchases(purchasesResult.purchasesList ?: emptyList())
    }

    /**
     * [BillingClient.SkuType.INAPP] purchases.
     */
    private fun processPurchases(purchasesResult: List<Purchase>) =
        CoroutineScope(Job() + Dispatchers.IO).launch {
            Log.d(LOG_TAG, "processPurchases called")
            // The HashSet drops equal Purchase objects, so a purchase listed twice is reported
            // once.
            val consumables = HashSet<Purchase>(purchasesResult.size)

            Log.d(LOG_TAG, "processPurchases newBatch content $purchasesResult")

            for (purchase in purchasesResult) {
                // Only PURCHASED and PENDING are matched; any other state is skipped silently, and
                // pending purchases are logged but never reported to the listener.
                when (purchase.purchaseState) {
                    Purchase.PurchaseState.PURCHASED -> {
                        if (isSignatureValid(purchase)) {
                            consumables.add(purchase)
                        }
                    }
                    Purchase.PurchaseState.PENDING -> Log
                        .d(LOG_TAG, "Received a pending purchase of SKU: ${purchase.sku}")
                }
            }

            Log.d(LOG_TAG, "processPurchases consumables content $consumables")
            // Runs inside the IO coroutine, so listener callbacks from here arrive off the main
            // thread, after processPurchases has already returned its Job.
            afterPurchasesAsync(consumables.toList())
        }

    /**
     * @param consumable [Purchase]
     * Consumes an in-app purchase. Interested parties can watch the onConsumeFinished event.
     */
    fun consumePurchaseAsync(consumable: Purchase) {
        Log.d(LOG_TAG, "handleConsumablePurchasesAsync foreach it is $consumable")
        val params = ConsumeParams.newBuilder().setPurchaseToken(consumable.purchaseToken).build()
        // Nothing in this class calls this method; the listener receives the original purchase,
        // the result and the token passed back by the library.
        mBillingClient.consumeAsync(
            params
        ) { billingResult, purchaseToken ->
            mRepositoryListener.onConsumeFinished(consumable, billingResult, purchaseToken)
        }
    }

    /**
     * Notifies the listener of each accepted purchase.
     */
    private fun afterPurchasesAsync(purchases: List<Purchase>) {
        // Every entry is reported with OK because only purchased, accepted ones reach here;
        // failures are reported separately with a null purchase from onPurchasesUpdated.
        for (purchase in purchases) {
            // post event to outside
            mRepositoryListener.onPurchaseFinished(purchase, BillingClient.BillingResponseCode.OK)
        }
    }

    private fun initSkuDetailMap(skuList: List<String>) {
        val skuParams = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType(BillingClient.SkuType.INAPP).build()

        Log.d(LOG_TAG, "initSkuDetailMap for $skuList")
        mBillingClient.querySkuDetailsAsync(skuParams) { billingResult, skuDetailsList ->
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    // On OK a null list leaves the map unchanged, and any other code leaves it
                    // untouched too, so launchBillingFlow keeps returning ITEM_UNAVAILABLE for
                    // those SKUs until a later query succeeds.
                    if (skuDetailsList != null) {
                        for (detail in skuDetailsList) {
                            mSkuDetailMap[detail.sku] = detail
                        }
                    }
                }
                else -> Log.e(LOG_TAG, "initSkuDetailMap ${formatMessageByBillingResult(billingResult)}")
            }
        }
    }

    @SuppressWarnings("InlinedApi")
    fun launchBillingFlow(activity: Activity, sku: String): Int? {

        // Example: a call made right after setup may run before initSkuDetailMap's callback, so
        // the lookup misses, a query for that single SKU starts, and ITEM_UNAVAILABLE is returned;
        // a later retry after the callback finds the entry.
        val skuDetails = mSkuDetailMap[sku]
        if (skuDetails != null) {
            val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
            // This code says only whether the flow could start; the purchase outcome arrives later
            // through onPurchasesUpdated.
            val responseCode = mBillingClient.launchBillingFlow(activity, flowParams).responseCode
            return responseCode
        } else {
            // Details not loaded yet: request them and report the item as unavailable for now
            initSkuDetailMap(listOf(sku))
            return BillingClient.BillingResponseCode.ITEM_UNAVAILABLE
        }
    }

    /**
     * React to purchase results from Google Play Billing Library.
     *
     * Note: [purchases] returns at least one item if [BillingResult] is
     * [BillingResponseCode.OK]
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // Called for every result code before branching, so the listener sees each update even
        // when a null onPurchaseFinished follows.
        mRepositoryListener.onPurchasesStart(billingResult, purchases)
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                processPurchases(purchases ?: emptyList())
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Log.d(LOG_TAG, "onPurchasesUpdated ${formatMessageByBillingResult(billingResult)}")
                // The item has already been purchased.
                queryPurchasesAsync()
                // The re-query reports each owned, accepted purchase through processPurchases on
                // the IO dispatcher, while this null call runs immediately, so one attempt can
                // produce both kinds of notice.
                mRepositoryListener.onPurchaseFinished(null, billingResult.responseCode)
            }

            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                Log.i(LOG_TAG, "onPurchasesUpdated ${formatMessageByBillingResult(billingResult)}")
                mRepositoryListener.onPurchaseFinished(null, billingResult.responseCode)
                // The failure is reported first and reconnection starts afterwards; the purchase
                // attempt itself is not repeated.
                connectToPlayBillingService()
            }

            else -> {
                Log.i(LOG_TAG, "onPurchasesUpdated ${formatMessageByBillingResult(billingResult)}")
                mRepositoryListener.onPurchaseFinished(null, billingResult.responseCode)
            }
        }
    }

    private fun formatMessageByBillingResult(billingResult: BillingResult): String {
        // Used only to build log text from the response code and the library's debug message.
        return String.format("code: %s, message:%s", billingResult.responseCode, billingResult.debugMessage)
    }

    /**
     * Accepts every purchase; no signature check is performed here.
     */
    @SuppressWarnings("UNUSED_PARAMETER")
    private fun isSignatureValid(purchase: Purchase): Boolean {
        return true
    }

    companion object {
        const val LOG_TAG = "BillingRepository"
    }
}
