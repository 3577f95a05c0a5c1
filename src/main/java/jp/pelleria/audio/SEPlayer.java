/*
 * Plays short sound effects named by triggers like "SEcheck{click}", plus a fixed move sound.
 * getResourceKey takes the text between the braces, makePlayer creates a player from the matching
 * resource, and release queues MediaPlayer cleanup on the Release pool. The move sound can be
 * muted separately with setSilentMove.
 */
package jp.pelleria.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.pelleria.support.ThreadPoolManager;
import jp.pelleria.support.constant;

/**
 * SE再生
 */
public class SEPlayer extends AudioPlayerBase {

    public static final String PREF_KEY = "playSE";
    /**
     * The capture is greedy, so "SEcheck{a}b}" yields "a}b".
     */
    private final String TRIGGER_BASE = "SEcheck\\{(.+)\\}";
    private final String TRIGGER_FORMAT = "se_";

    /**
     * Mutes only playMoveSE; other effects ignore it.
     */
    private boolean isSilent = false;

    public SEPlayer(Context context, SharedPreferences pref) {
        super(context, pref, "SE", PREF_KEY);
    }

    @Override
    protected String getResourceKey(String s) {
        final Pattern ptn = Pattern.compile(TRIGGER_BASE);
        final Matcher matcher = ptn.matcher(s);
        if(!matcher.find()){
            return null;
        }
        return matcher.group(1);
    }

    @Override
    protected MediaPlayer makePlayer(String key) {
        MediaPlayer result = null;
        int id = getResourceId(key);
        // A key with no matching resource gives a null player.
        if(0 < id){
            result = MediaPlayer.create(getContext(), id);
        }
        return result;
    }

    public void setSilentMove (boolean isSilent) {
        this.isSilent = isSilent;
    }

    public void playMoveSE () {
        if (isSilent) { return; }
        Log.d("SE", "play move se");
        makeAndPlay("others_00001");
    }

    @Override
    public String formatResourceKey(String s) {
        // "click" becomes "se_click".
        return TRIGGER_FORMAT + s;
    }

    @Override
    public void release() {
        release(getPlayer());
    }

    private void release(MediaPlayer playing) {
        if(playing != null){
            // The field is cleared only when the released player is still the current one.
            if(playing == getPlayer()){
                setPlayer(null);
            }
            ThreadPoolManager.getInstance().add(ThreadPoolManager.PoolKey.Release, playing::release, null);
        }
    }

    @Override
    protected float getVolume() {
        return constant.AUDIO_VOLUME_SE;
    }
}
