/*
 * Plays looping background music chosen by triggers like "BGMcheck{MUSIC_3_START}", keeping one
 * track and resuming it where it stopped. getResourceKey records the requested track in
 * playingResourceId, makePlayer builds from that id after freeing the old player, and
 * applyBeforePlaying loops and seeks to savedPosition. The constructor selects track 1 and starts
 * it at once.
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
 * BGM
 */
public class BGMPlayer extends AudioPlayerBase {

    public static final String PREF_KEY = "playBGM";
    private final String TRIGGER_BASE = "BGMcheck\\{MUSIC_(\\d{0,10})_START\\}";
    private final String TRIGGER_FORMAT = "bgm_%02d";

    /**
     * The track to play; 0 after stop, which makes makePlayer return null.
     */
    private int playingResourceId;
    /**
     * Playback offset in ms; set only by release(true) while playing, otherwise reset to 0.
     */
    private int savedPosition;

    public BGMPlayer(Context context, SharedPreferences pref) {
        super(context, pref, "BGM", PREF_KEY);
        playingResourceId = getResourceId("1");
        resume();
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
        // Leading zeros are dropped: "MUSIC_003_START" gives key "3".
        int resId = Integer.parseInt(matcher.group(1));
        int id = getResourceId(String.valueOf(resId));
        if(id == 0) {
            return null;
        }
        if(playingResourceId == id){
            // An empty key, as opposed to null, signals that the requested track is already the
            // current one.
            return "";
        }
        playingResourceId = id;
        return String.valueOf(resId);
    }

    @Override
    protected MediaPlayer makePlayer(String key) {
        MediaPlayer result = null;
        if(0 < playingResourceId){
            // すでに再生されている場合は一度解放する。
            release(false);
            result = MediaPlayer.create(getContext(), playingResourceId);
        }
        return result;
    }

    @Override
    public void release() {
        release(true);
    }

    private void release(boolean needSave) {
        MediaPlayer mp = getPlayer();
        if(mp != null ){
            // Position is kept only when the track is actually playing and a save is wanted; every
            // other release restarts from 0.
            if(mp.isPlaying() && needSave){
                savedPosition = mp.getCurrentPosition();
                mp.stop();
            } else {
                savedPosition = 0;
            }
            setPlayer(null);
            // The MediaPlayer is released on the Release pool after the field is cleared.
            ThreadPoolManager.getInstance().add(ThreadPoolManager.PoolKey.Release, mp::release, null);
        }
    }

    @Override
    protected void applyBeforePlaying(MediaPlayer mp) {
        mp.setLooping(true); /* repeat */
        mp.seekTo(savedPosition);
    }

    public void resume() {
        String key = getResourceName(playingResourceId);
        if(key == null) { return; }
        makeAndPlay(key);
    }

    public void updateAfter () {
        if(canPlay()){
            // When playback is allowed, music restarts from the beginning; otherwise the player is
            // released with its position saved.
            savedPosition = 0;
            resume();
        } else {
            release();
        }
    }

    public void stop() {
        playingResourceId = 0;
        release(false);
    }

    @Override
    public String formatResourceKey(String s) {
        final int num = Integer.parseInt(s);
        // "1" becomes "bgm_01"; numbers of three or more digits are not padded.
        return String.format(TRIGGER_FORMAT, num);
    }

    @Override
    protected float getVolume() {
        return constant.AUDIO_VOLUME_BGM;
    }
}
