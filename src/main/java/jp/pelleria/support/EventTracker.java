/*
 * Sends analytics events to Adjust and Firebase Analytics, and keeps the install referrer's "cid"
 * value in the default SharedPreferences. sendPaymentEvent and sendMatchedEvent are the entry
 * points for events. They pass through sendAdjustEvent, which is gated by canUseAdjust, and
 * through the Firebase helpers, which skip empty names or non-positive prices. sendMatchedEvent
 * takes both event identifiers from the query string of a URL. saveInstallationReferrer and
 * loadInstallationReferrer share the installReferrer preference key.
 */
package jp.pelleria.support;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import jp.pelleria.billingrepo.BillingItem;


public class EventTracker {
    private static final String PARTYTRACK_EVENT_KEY = "partyTrackId";
    private static final String ADJUST_EVENT_KEY = "adjustId";
    private static final String INSTALL_REFERRER_KEY = "installReferrer";

    /**
     * A null item sends nothing. Otherwise up to three Adjust events go out, then the Firebase
     * payment events. Only the overall event passes the price, so only it carries revenue; the
     * unique and threshold events pass 0 and have no revenue attached.
     */
    public static void sendPaymentEvent(Context context, BillingItem billingItem, String userId) {
        if (billingItem != null) {
            //alltime
            sendAdjustEvent(constant.ADJUST_EVENT_TOKEN_OVERALL, billingItem.getPrice(), userId, context);
            //uniq
            sendAdjustEvent(constant.ADJUST_EVENT_TOKEN_UNIQUE, 0, userId, context);
            //一定額未満の課金は除いてトラッキングする。
            if (billingItem.getPrice() >= constant.ADJUST_EVENT_IGNORE_LOW_PRICE_NUMBER) {
                // Fires only when price >= the threshold constant, compared in the same units as
                // getPrice. With a threshold of 730, a 730 purchase fires this event and a 370
                // purchase does not.
                sendAdjustEvent(constant.ADJUST_EVENT_TOKEN_IGNORE_LOW_PRICE, 0, userId, context);
            }
            // Skipped inside when the price is zero or negative.
            sendFirebasePaymentEvent(context, billingItem.getPrice());
        }
    }

    /**
     * Does nothing when Adjust is disabled or the token is null or empty. A null token is common
     * here, because getAdjustEventToken can return null.
     */
    private static void sendAdjustEvent(String token, int price, String userId, Context context) {
        if (canUseAdjust() && !TextUtils.isEmpty(token)) {
            Log.d("sendMatchedEvent", "token: " + token);
            AdjustEvent adjustEvt = new AdjustEvent(token);
            if (price > 0) {
                // The currency code comes from MessageManager's "currency" entry, so changing that
                // message changes the reported revenue currency.
                adjustEvt.setRevenue(price, getMessage("currency", context));
            }
            // Lets Adjust callbacks carry the app's own user id for server-side matching.
            adjustEvt.addCallbackParameter("user_id", userId);
            Adjust.trackEvent(adjustEvt);
        }

    }

    /**
     * Logs a parameterless event named after the URL's partyTrackId value, and skips it when that
     * value is null or empty.
     */
    private static void sendFirebaseEvent(Context context, String evtName) {
        if (TextUtils.isEmpty(evtName)) return;
        Log.d("sendMatchedEvent", "event: " + evtName);
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(evtName, null);
    }

    /**
     * Logs two events with the same bundle: the standard earn-virtual-currency event, and a custom
     * one named from the price. For example, price 730 gives the event "p730" with value 730.
     */
    private static void sendFirebasePaymentEvent(Context context, int price) {
        if (price <= 0) return;
        String evtName = "p" + price;
        Log.d("sendMatchedEvent", "event: " + evtName);
        Bundle bundle = new Bundle();
        bundle.putLong("value", price);
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.EARN_VIRTUAL_CURRENCY, bundle);
        firebaseAnalytics.logEvent(evtName, bundle);
    }

    /**
     * Both identifiers come from the query string of url. The partyTrackId value also serves as
     * the Firebase event name, and the Adjust token is resolved separately below.
     */
    public static void sendMatchedEvent(Context context, String url, String userId) {
        String partyTrackEvtName = getPartyTrackEventId(url);
        if (canUsePartyTrack() && !TextUtils.isEmpty(partyTrackEvtName)) {
            Log.d("sendMatchedEvent", "event: " + partyTrackEvtName);
        }
        //adjust
        String adjustToken = getAdjustEventToken(url);
        // A null or empty token is dropped by sendAdjustEvent, so URLs without an Adjust id send
        // no Adjust event.
        sendAdjustEvent(adjustToken, 0, userId, context);
        //adjust
        //firebase
        sendFirebaseEvent(context, partyTrackEvtName);
        //firebase
    }

    /**
     * Returns the partyTrackId query value, or "" when absent. It never returns null, so
     * getAdjustEventToken can call length() on the result.
     */
    private static String getPartyTrackEventId(String url) {
        Uri recivedUrl = Uri.parse(url);
        String evtName = "";
        if (recivedUrl != null &&
                (evtName = recivedUrl.getQueryParameter(PARTYTRACK_EVENT_KEY)) != null) {
            return evtName;
        }
        return "";
    }

    /**
     * When the raw URL text contains "adjustId" anywhere, the adjustId query value is returned; it
     * can be null if that text appears only outside the query. Otherwise the partyTrackId value is
     * used, but only if it is exactly 6 characters, e.g. "?partyTrackId=ab12cd" gives "ab12cd".
     * Any other length gives null.
     */
    private static String getAdjustEventToken(String url) {
        Uri recivedUrl = Uri.parse(url);
        String adjustToken = null;
        if (url.contains(ADJUST_EVENT_KEY)) {
            return recivedUrl.getQueryParameter(ADJUST_EVENT_KEY);
        }
        String eventToken = getPartyTrackEventId(url);
        if(eventToken.length() == 6){  //adjustトークンは6桁
            adjustToken = eventToken;
        }
        return adjustToken;
    }

    private static String getMessage(String key, Context context) {
        return new MessageManager(context).get(key);
    }

    /**
     * Stores the "cid" query value of the intent's data URI. A null context, intent or data, or an
     * empty cid, leaves any previously stored value untouched.
     */
    public static void saveInstallationReferrer(Context context, Intent intent) {
        if (context == null || intent == null) return;
        Uri referrer = intent.getData();
        if (referrer == null) return;
        String val = referrer.getQueryParameter("cid");
        if (TextUtils.isEmpty(val)) return;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // apply() writes asynchronously, so a read straight after this call still sees the
        // in-memory value.
        sp.edit().putString(INSTALL_REFERRER_KEY, val).apply();
        Log.d("DGEG","install referer: " + val);
    }

    /**
     * Returns "" when no referrer has ever been saved.
     */
    public static String loadInstallationReferrer(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(INSTALL_REFERRER_KEY,"");
    }

    /**
     * Adjust counts as enabled whenever the app token constant is non-empty.
     */
    public static boolean canUseAdjust(){
        return !TextUtils.isEmpty(constant.ADJUST_APP_TOKEN);
    }
    public static boolean canUseFirebase(){
        return constant.USE_FIREBASE_ANALYTICS;
    }
    /**
     * Because this returns false, the partyTrackId branch in sendMatchedEvent only ever skips its
     * log line.
     */
    public static boolean canUsePartyTrack(){
        return false;
    }

}
