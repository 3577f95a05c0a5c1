/*
 * Builds a fixed table of purchasable items from PAYMENT_PRICE_LIST, keyed by 1-based position,
 * with lookups by that number or by product id.
 */
package jp.pelleria.billingrepo

import jp.pelleria.support.constant

class BillingItem(id: String?, val price: Int) {
    /**
     * A null id yields "Invalid"; otherwise the number is appended to a fixed prefix to form the
     * product id.
     */
    private val id = if (id == null) {
        "Invalid"
    } else {
        "jp.co.ex.million_monster.mmon_product$id"
    }

    override fun toString(): String {
        return id
    }

    companion object {

        /**
         * Element i becomes key "i+1" with price PAYMENT_PRICE_LIST[i], so a three-price list
         * gives keys "1" to "3".
         */
        private val billingItemMap: MutableMap<String, BillingItem> = constant.PAYMENT_PRICE_LIST
                .mapIndexed { i, _ -> Pair((i + 1).toString(), BillingItem((i + 1).toString(), constant.PAYMENT_PRICE_LIST[i])) }
                .toMap(mutableMapOf())
        val idList: List<String> = billingItemMap.map { it.value.id }

        fun number(number: String): BillingItem? = billingItemMap[number]

        /**
         * Linear search comparing each item's toString with productId.
         */
        fun id(productId: String): BillingItem? = billingItemMap.map { it.value }.firstOrNull({ it.toString() == productId })
    }
}
