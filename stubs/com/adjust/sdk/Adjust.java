/* Stand-in for the Adjust attribution SDK (no Adjust here): it logs what it is given, and like the
   SDK drops events given before it is started. */
package com.adjust.sdk;

import android.content.Context;
import android.util.Log;

public final class Adjust {
    private static boolean started;

    private Adjust() {}

    public static void onCreate(AdjustConfig config) {
        started = true;
        Log.i("Adjust", "onCreate " + config);
    }

    public static void onResume() {
        Log.i("Adjust", "onResume");
    }

    public static void onPause() {
        Log.i("Adjust", "onPause");
    }

    public static void trackEvent(AdjustEvent event) {
        // Only logs; the SDK sends the event.
        Log.i("Adjust", (started ? "trackEvent " : "dropped trackEvent ") + event);
    }

    public static void setPushToken(String token, Context context) {
        Log.i("Adjust", "setPushToken " + token);
    }
}
