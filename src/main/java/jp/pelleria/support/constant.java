/*
 * Holds build-time settings: hosts for each environment, reload-button geometry, audio volumes,
 * feature flags, Adjust event tokens and thresholds, and payment price data. EventTracker reads
 * the Adjust tokens, threshold and Firebase flag, and RenewButtonLayout reads the padding,
 * alignment and icon-width values.
 */
package jp.pelleria.support;

import java.util.HashMap;

public class constant {
    public static final String URL_BASE_PROD = "app.example";
    public static final String URL_BASE_DEV = "dev.app.example";
    public static final String URL_BASE_STAGE = "stage.app.example";
    public static final String FIREBASE_STORAGE_URL = "gs://" + "storage.app.example";
    /**
     * Selects which environment's host applies; here it is production.
     */
    public static final UrlManager.Env URL_ENV = UrlManager.Env.Prod;

    public static final String PUSH_TYPE = "3";

    /**
     * Padding is in units of a 320-wide screen. With 0 padding and right alignment, the reload
     * icon sits flush against the top-right corner.
     */
    public static final int RENEW_BUTTON_PADDING_HORIZONTAL = 0, RENEW_BUTTON_PADDING_TOP = 0;
    public static final boolean RENEW_BUTTON_ICON_RIGHT = true;
    static final double RENEW_BUTTON_FIX_HEIGHT_ASPECT = 1.0;
    //表示幅320を基準としたアイコンの幅
    static final int RENEW_BUTTON_ICON_WIDTH_BASE = 69;

    //audioType毎のボリューム
    public static final float AUDIO_VOLUME_SE = 1.0f;
    /**
     * Volumes are kept per audio type, so the BGM level can differ from the sound-effect and voice
     * levels.
     */
    public static final float AUDIO_VOLUME_BGM = 0.5f;
    public static final float AUDIO_VOLUME_CV = 1.0f;
    public static final float AUDIO_VOLUME_CVEX = 1.0f;

    //タップ時のエフェクト画像サイズ
    public static final int TAP_EFFECT_IMAGE_SIZE_WIDTH = 100;
    public static final int TAP_EFFECT_IMAGE_SIZE_HEIGHT = 100;

    /**
     * The double-brace form creates an anonymous HashMap subclass, and this one starts with no
     * entries.
     */
    public static final HashMap<String, Integer> AUDIO_CV_RATE_MAP = new HashMap<String, Integer>() {{
    }};

    /**
     * The download and analytics switches are independent; canUseFirebase returns the analytics
     * switch.
     */
    public static final boolean USE_FIREBASE_DOWNLOAD = false;
    public static final boolean USE_FIREBASE_ANALYTICS = true;


    //adjust
    public static final String ADJUST_APP_TOKEN = "ADJUST_APP_TOKEN";
    /**
     * Three tokens used for purchases: one for every purchase, one for the unique event, and one
     * sent only above the threshold.
     */
    static final String ADJUST_EVENT_TOKEN_OVERALL = "dej5r8";
    static final String ADJUST_EVENT_TOKEN_UNIQUE = "qr81xc";
    static final String ADJUST_EVENT_TOKEN_IGNORE_LOW_PRICE = "4zaj3m";
    /**
     * Compared with >= against getPrice, so a purchase of exactly this amount counts.
     */
    static final int ADJUST_EVENT_IGNORE_LOW_PRICE_NUMBER = 730;
    //adjust SignatureInfo
    public static final int ADJUST_SIGNATURE_SECRET = 2;
    public static final int ADJUST_SIGNATURE_INFO_1 = 0;
    public static final int ADJUST_SIGNATURE_INFO_2 = 0;
    public static final int ADJUST_SIGNATURE_INFO_3 = 0;
    public static final int ADJUST_SIGNATURE_INFO_4 = 0;

    //Partytrack
    public static final int PARTYTRACK_APPID = 0;//Partytrackのアプリid
    public static final String PARTYTRACK_APPKEY = "";//Partytrackのapikey
    /**
     * Listed purchase amounts; the Adjust threshold value 730 is one of them.
     */
    public static final Integer[] PAYMENT_PRICE_LIST = new Integer[]{120, 370, 730, 1220, 3060, 4900, 10000, 20000,
            250, 490, 860, 1340, 3300, 5020, 12000, 20400};
    public static final String PAYMENT_PREFIX = "jp.co.ex.million_monster.mmon_product";
    public static final boolean PAYMENT_ID_USE_PRICE = false;
}
