/*
 * Plays bundled voice clips chosen by triggers like "CVcheck{voice_12}". getResourceKey extracts
 * and checks the number, makePlayer creates a player for that resource, and applyBeforePlaying
 * releases the previous clip so only one voice plays. Releases of MediaPlayer objects are queued
 * on the Release thread pool.
 */
package jp.pelleria.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.pelleria.support.ThreadPoolManager;
import jp.pelleria.support.constant;

/**
 * CV再生
 */
public class CVPlayer extends AudioPlayerBase {

    public static final String PREF_KEY = "playCV";

    private final String TRIGGER_BASE = "CVcheck\\{voice_(\\d{0,10})\\}";
    private final String TRIGGER_FORMAT = "cv_%05d";

    public CVPlayer(Context context, SharedPreferences pref) {
        super(context, pref, "CV", PREF_KEY);
    }

    @Override
    protected boolean isMatchedTrigger(String s) {
        final Pattern ptn = Pattern.compile(TRIGGER_BASE);
        final Matcher matcher = ptn.matcher(s);
        return matcher.find();
    }

    @Override
    protected String getResourceKey(String s) {
        final Pattern ptn = Pattern.compile(TRIGGER_BASE);
        final Matcher matcher = ptn.matcher(s);
        if(!matcher.find()){
            return null;
        }
        // Leading zeros are dropped, so "voice_007" becomes key "7"; a number with no matching
        // resource yields null.
        int resId = Integer.parseInt(matcher.group(1));
        int id = getResourceId(String.valueOf(resId));
        if(id == 0) {
            return null;
        }
        return String.valueOf(resId);
    }

    @Override
    protected MediaPlayer makePlayer(String key) {
        MediaPlayer result = null;
        final int num = Integer.parseInt(key);
        int id = getResourceId(String.valueOf(num));
        if(0 < id){
            result = MediaPlayer.create(getContext(), id);
        }
        return result;
    }

    @Override
    protected void applyBeforePlaying(MediaPlayer mp) {
        // 前のプレイヤーをリリースする。
        if(mp != getPlayer()){
            release();
        }
    }

    @Override
    public void release() {
        release(getPlayer());
    }

    private void release(MediaPlayer playing) {
        if(playing != null){
            // The field is cleared only when the released player is still the current one, so a
            // newer player stays referenced.
            if(playing == getPlayer()){
                setPlayer(null);
            }
            ThreadPoolManager.getInstance().add(ThreadPoolManager.PoolKey.Release, playing::release, null);
        }
    }

    public boolean hasFile(){
        // True when clip 1 exists, used as the check that voice clips are bundled.
        return 0 < getResourceId("1");
    }

    @Override
    public String formatResourceKey(String s) {
        final int num = Integer.parseInt(s);
        // "12" becomes "cv_00012", zero-padded to five digits.
        return String.format(TRIGGER_FORMAT, num);
    }

    @Override
    protected float getVolume() {
        return constant.AUDIO_VOLUME_CV;
    }
}
