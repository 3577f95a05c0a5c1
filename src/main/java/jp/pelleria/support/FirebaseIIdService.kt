/*
 * Receives each refreshed push token and logs it, then passes it to Adjust with the application
 * context, but only when EventTracker.canUseAdjust() allows it.
 */
package jp.pelleria.support

import android.util.Log

import com.adjust.sdk.Adjust
import com.google.firebase.messaging.FirebaseMessagingService

import jp.pelleria.App

class FirebaseIIdService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        // トークン更新時に呼び出される
        Log.i("FirebaseIIdService", "updated pushToken=$token")
        if (EventTracker.canUseAdjust()) {
            Adjust.setPushToken(token, App.getInstance().applicationContext)
        }
    }
}
