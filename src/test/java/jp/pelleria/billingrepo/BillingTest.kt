/*
 * Robolectric tests that drive the app's in-app purchase path against the stubbed BillingClient,
 * mostly by tapping the shop page's buy link through MainActivity's WebView client. After each tap
 * the main looper is run. The test then checks the alert shown, the purchases the stub still owns,
 * the bonus saved in default shared preferences, or the lines the Adjust and Firebase stubs log.
 * Tests that end owning a purchase consume it, because the stub keeps owned purchases in one
 * static list.
 */
package jp.pelleria.billingrepo

import android.preference.PreferenceManager
import android.webkit.WebView
import android.widget.FrameLayout
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import jp.co.ex.million_monster.R
import jp.pelleria.activities.MainActivity
import jp.pelleria.idle
import jp.pelleria.logs
import jp.pelleria.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sp = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Has no listener; it only reads and consumes the stub's owned purchases, which every client
     * instance shares.
     */
    private val store = BillingClient.newBuilder(app).build()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun owned(): List<Purchase> = store.queryPurchases(BillingClient.SkuType.INAPP).purchasesList

    private fun consume(purchase: Purchase, then: () -> Unit = {}) = store.consumeAsync(
            ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) { _, _ -> then() }

    /** The page asks for an item, as the shop page's link does. */
    private fun tapCharge(chargeNo: Int, bonusId: String = "5"): Boolean {
        // The page view is the container's first child. A tap is simulated by asking its
        // WebViewClient whether to override the link, and true means the app handled the link
        // itself.
        val webView = activity.requireViewById<FrameLayout>(R.id.webViewContainer).getChildAt(0) as WebView
        return shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView,
                "https://app.example/shop/buy?chargeNo=$chargeNo&bonusId=$bonusId")
    }

    private fun latestMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    @Test
    fun unpaidFlowEndsCanceled() {
        // No paid flow was requested, so the stub ends the flow as USER_CANCELED and the cancel
        // message is the last alert.
        assertTrue(tapCharge(3))
        idle()
        assertEquals("キャンセルしました", latestMessage())
        assertTrue(owned().isEmpty())
    }

    @Test
    fun paidPurchaseIsPostedAndKeptWhenNoServerAnswers() {
        // With an app token stored, the purchase is posted; because nothing answers, the
        // invalid-payment alert appears and the purchase stays owned.
        sp.edit().putString("appToken", "t1").commit()
        BillingClient.setNextFlowPaid(true)
        tapCharge(3)
        idle()
        val purchase = owned().single()
        assertEquals("jp.co.ex.million_monster.mmon_product3", purchase.sku)
        // The link's bonusId 5 is saved under the purchase's order id, which the stub builds as
        // GPA.<sku>.<n>.
        assertEquals(5, sp.getInt(purchase.orderId, 0))

        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("決済情報が不正です", latestMessage())
        assertEquals(purchase.orderId, owned().single().orderId)
        consume(purchase)
    }

    @Test
    fun bonusIdThatIsNotANumberCountsAsNone() {
        // A stored bonusId of 9 must not leak in: the non-numeric abc is saved as 0 under the
        // order id.
        sp.edit().putInt("bonusId", 9).commit()
        BillingClient.setNextFlowPaid(true)
        tapCharge(3, "abc")
        idle()
        val purchase = owned().single()
        assertEquals(0, sp.getInt(purchase.orderId, -1))
        consume(purchase)
    }

    @Test
    fun consumedPurchaseSendsPaymentEvents() {
        val billing = Billing(app, sp).apply { setCompleteListener(activity) }
        val repository = BillingRepository(app).apply { setListener(billing); startDataSourceConnections() }
        // Charge 3 gives the 730 JPY events and charge 2 the 370 JPY ones; only the first purchase
        // also logs 4zaj3m.
        for (chargeNo in listOf("3", "2")) {
            BillingClient.setNextFlowPaid(true)
            repository.launchBillingFlow(activity, BillingItem.number(chargeNo).toString())
            idle()
            waitFor { owned().isNotEmpty() }
            repository.consumePurchaseAsync(owned().single())
        }
        assertEquals(listOf("trackEvent dej5r8 revenue 730.0 JPY {user_id=null}", "trackEvent qr81xc {user_id=null}",
                "trackEvent 4zaj3m {user_id=null}", "trackEvent dej5r8 revenue 370.0 JPY {user_id=null}",
                "trackEvent qr81xc {user_id=null}"), logs("Adjust").filter { it.contains("trackEvent") })
        val firebase = logs("FirebaseAnalytics")
        assertEquals(4, firebase.size)
        assertTrue(firebase[0].startsWith("logEvent earn_virtual_currency") && firebase[1].startsWith("logEvent p730"))
        assertTrue(firebase[3].startsWith("logEvent p370"))
    }

    @Test
    fun secondTapWithinASecondStartsNoFlow() {
        tapCharge(3)
        tapCharge(3)
        idle()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertFalse(owned().any())
    }
}
