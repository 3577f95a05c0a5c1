/* Stand-in for the Adjust attribution SDK (no Adjust here): it logs what it is given. */
package com.adjust.sdk;

import android.content.Context;
import android.util.Log;

public final class Adjust {
    private Adjust() {}

    public static void trackEvent(AdjustEvent event) {
        Log.i("Adjust", "trackEvent " + event);
    }

    public static void setPushToken(String token, Context context) {
        Log.i("Adjust", "setPushToken " + token);
    }
}
