/*
 * Callbacks an owner of billing receives: the purchase outcome and each consumed item.
 */
package jp.pelleria.billingrepo

interface BillingCompleteListener {
    fun onPurchaseComplete(result: PostPaymentResult)
    fun onConsumeComplete(item: BillingItem?)
}
