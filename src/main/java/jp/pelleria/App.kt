/*
 * Sets up the application object. onCreate stores the instance behind getInstance. When
 * EventTracker.canUseAdjust allows it, it also starts the Adjust SDK in production mode with the
 * app token and the signature values. It then forwards each activity's resume and pause to Adjust,
 * so the session follows whichever activity is in front.
 */
package jp.pelleria

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import jp.pelleria.support.EventTracker
import jp.pelleria.support.constant

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Assigned first so getInstance works for any code that runs later; reading it before
        // onCreate throws UninitializedPropertyAccessException.
        app = this
        if (EventTracker.canUseAdjust()) {
            startAdjust()
        }
    }

    private fun startAdjust() {
        val config = AdjustConfig(this, constant.ADJUST_APP_TOKEN, AdjustConfig.ENVIRONMENT_PRODUCTION)
        config.setAppSecret(constant.ADJUST_SIGNATURE_SECRET.toLong(), constant.ADJUST_SIGNATURE_INFO_1.toLong(),
                constant.ADJUST_SIGNATURE_INFO_2.toLong(), constant.ADJUST_SIGNATURE_INFO_3.toLong(),
                constant.ADJUST_SIGNATURE_INFO_4.toLong())
        Adjust.onCreate(config)
        // Adjust needs only resume and pause, so the other callbacks stay empty.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) = Adjust.onResume()
            override fun onActivityPaused(activity: Activity) = Adjust.onPause()
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    companion object {
        private lateinit var app: App

        @JvmStatic
        fun getInstance(): App = app
    }
}
