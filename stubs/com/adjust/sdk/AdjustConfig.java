/* Stand-in for the Adjust SDK's start settings: the app token, environment and signature. */
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_PRODUCTION = "production";

    private final String appToken;
    private final String environment;
    private String appSecret = "";

    /**
     * Ignores the context, which the Adjust SDK keeps to start tracking.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setAppSecret(long secretId, long info1, long info2, long info3, long info4) {
        appSecret = " secret " + secretId + " " + info1 + " " + info2 + " " + info3 + " " + info4;
    }

    @Override
    public String toString() {
        return appToken + " " + environment + appSecret;
    }
}
