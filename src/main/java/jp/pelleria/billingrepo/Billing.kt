/*
 * Runs an in-app purchase through BillingRepository, remembers a bonus id for each order in
 * SharedPreferences, posts each finished purchase to a server and consumes it only after the
 * server accepts it. launchBillingFlowByChargeNo stores a pending "bonusId". The repository
 * callbacks onPurchasesStart and onPurchaseFinished copy that value under each purchase's orderId.
 * processPurchase then sends it with the purchase data, and afterPurchaseFinished consumes the
 * purchase and deletes the orderId entry. onConsumeFinished reports the consumed item, and
 * setCompleteListener must be called before any callback arrives.
 */
package jp.pelleria.billingrepo

import android.app.Activity
import android.app.Application
import android.content.SharedPreferences
import android.util.Log

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

import jp.pelleria.support.UrlManager

import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class Billing(application: Application, sp: SharedPreferences) : BillingRepositoryListener {

    /**
     * Being lateinit, reading this before setCompleteListener throws
     * UninitializedPropertyAccessException.
     */
    lateinit private var mBillingCompleteListener: BillingCompleteListener
    private val mBillingRepo: BillingRepository = BillingRepository(application)
    private val mSp: SharedPreferences = sp
    /**
     * Time of the last accepted launch, where 0 means no launch has happened yet.
     */
    private var lastLaunchTimeMillis: Long = 0

    fun setCompleteListener(listener: BillingCompleteListener) {
        mBillingCompleteListener = listener
    }

    init {
        mBillingRepo.setListener(this)
    }

    fun launchBillingFlowByChargeNo(activity: Activity, chargeNo: String, bonusId: Int) {
        // Drops calls within one second of the last accepted one: after a launch at 5000 ms, a
        // call at 5800 returns here, while one at 6000 goes ahead.
        if (lastLaunchTimeMillis > 0 && System.currentTimeMillis() < lastLaunchTimeMillis + 1000) {
            return
        }
        lastLaunchTimeMillis = System.currentTimeMillis()
        val e = mSp.edit()
        // bonusIdの保存
        if (bonusId > 0) {
            e.putInt("bonusId", bonusId)
        } else {
            e.remove("bonusId")
        }
        e.apply()
        // The string form of the looked-up BillingItem is its product id, and a chargeNo not in
        // the map gives "null".
        mBillingRepo.launchBillingFlow(activity, "${BillingItem.number(chargeNo)}")
    }

    fun remainingPurchasesAsync() {
        mBillingRepo.queryPurchasesAsync()
    }

    fun startConnections() {
        mBillingRepo.startDataSourceConnections()
    }

    override fun onPurchasesStart(billingResult: BillingResult?, purchasesResult: MutableList<Purchase>?) {
        if (billingResult?.responseCode == BillingClient.BillingResponseCode.OK) {
            // Every purchase in the result gets the pending bonusId under its orderId, with toSet
            // dropping duplicates first.
            if (!purchasesResult.isNullOrEmpty()) {
                val bonusId = mSp.getInt("bonusId", 0)
                val e = mSp.edit()
                purchasesResult.toSet().forEach { e.putInt(it.orderId, bonusId) }
                e.apply()
            }
        } else {
            Log.d("Billing", "onPurchasesStart $billingResult")
        }
    }

    override fun onPurchaseFinished(purchase: Purchase?, billingResponseCode: Int) {
        // A null purchase or any non-OK code is reported at once, without a server post or
        // consume.
        if (purchase == null || billingResponseCode != BillingClient.BillingResponseCode.OK) {
            mBillingCompleteListener.onPurchaseComplete(responseCodeToPaymentResult(billingResponseCode))
        } else {
            val bonusId = mSp.getInt("bonusId", 0)
            // Saved again here, so the orderId entry exists even if onPurchasesStart did not store
            // it.
            mSp.edit().putInt(purchase.orderId, bonusId).apply()
            processPurchase(purchase)
        }
    }

    private fun responseCodeToPaymentResult(billingResponseCode: Int): PostPaymentResult {
        return when (billingResponseCode) {
            BillingClient.BillingResponseCode.USER_CANCELED -> PostPaymentResult.UserCanceled
            BillingClient.BillingResponseCode.OK -> PostPaymentResult.Success
            // ITEM_ALREADY_OWNED is reported as InProgress, not as an error.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> PostPaymentResult.InProgress
            else -> PostPaymentResult.UnknownError
        }
    }

    private fun processPurchase(purchase: Purchase) {
        var resultType: PostPaymentResult = PostPaymentResult.Success
        // サーバーへPOSTする
        mSp.getString("appToken", null)?.apply {

            val bonusId = mSp.getInt(purchase.orderId, 0)
            Log.d("BILLING", "${purchase.orderId} => $bonusId")

            // The request runs on a new thread, and both result handlers run on the main thread.
            Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .baseUrl(UrlManager.baseUrlString)
                    .build()
                    .create(PostPaymentAPI::class.java)
                    .save("appToken=$this", purchase.originalJson, purchase.signature, bonusId)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { response ->
                                Log.d("BillingRepository", "決済結果のサーバーへの送信終了")
                                // A response that reaches the server but is not a success is
                                // reported as Failed, so the purchase is not consumed.
                                resultType = if (response.isSuccess()) {
                                    PostPaymentResult.Success
                                } else {
                                    PostPaymentResult.Failed
                                }
                                afterPurchaseFinished(purchase, resultType)
                            },
                            {
                                // Any transport or parsing error ends here, and the orderId entry
                                // stays in preferences.
                                resultType = PostPaymentResult.InvalidPayment
                                afterPurchaseFinished(purchase, resultType)
                            }
                    )
        }
    }

    private fun afterPurchaseFinished(purchase: Purchase, resultType: PostPaymentResult) {
        if (resultType == PostPaymentResult.Success) {
            // Consuming happens only after the server accepted the purchase; the bonus entry for
            // this order is then no longer needed.
            mBillingRepo.consumePurchaseAsync(purchase)
            mSp.edit().remove(purchase.orderId).apply()
        }
        mBillingCompleteListener.onPurchaseComplete(resultType)
    }

    override fun onConsumeFinished(purchase: Purchase, billingResult: BillingResult, purchaseToken: String) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // BillingItem.id maps the sku back to its item, giving null for a sku not in the list.
            mBillingCompleteListener.onConsumeComplete(BillingItem.id(purchase.sku))
        } else {
            Log.d("Billing", "consume finished. ${billingResult.responseCode}:${billingResult.debugMessage}")
        }
    }
}
