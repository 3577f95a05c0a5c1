/*
 * Plays voice files downloaded into the app's "sounds" folder, named directly by a CVEXcheck
 * trigger argument. It shares the "playCV" preference key with CVPlayer but reports status under
 * "CVEX". Each new player replaces the current one, and a finished player is released as soon as
 * it ends.
 */
package jp.pelleria.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;

import jp.pelleria.support.ResourceManager;
import jp.pelleria.support.Str;
import jp.pelleria.support.ThreadPoolManager;
import jp.pelleria.support.constant;

/**
 * CV再生
 */
public class CVEXPlayer extends AudioPlayerBase {

    public static final String PREF_KEY = "playCV";

    private final String TRIGGER = "CVEXcheck";

    public CVEXPlayer(Context context, SharedPreferences pref) {
        super(context, pref, null, PREF_KEY);
    }

    @Override
    protected String getResourceKey(String s) {
        // The trigger's argument is used as the file name unchanged.
        return Str.getCustomSchemeArgument(TRIGGER, s);
    }

    @Override
    protected MediaPlayer makePlayer(String key) {
        final File dir = getContext().getFileStreamPath(ResourceManager.Type.sounds.name());
        final File f = new File(dir.getAbsolutePath(), key);
        // A missing file yields no player.
        if (!f.exists()) {
            return null;
        }
        Uri uri = Uri.fromFile(f);
        return MediaPlayer.create(getContext(), uri);
    }

    @Override
    protected void applyBeforePlaying(MediaPlayer mp) {
        // When a new player is about to start, the current one is released first.
        if(mp != getPlayer()){
            release();
        }
    }

    @Override
    public void onFinishPlaying(MediaPlayer mp) {
        super.onFinishPlaying(mp);
        // The finished player is released; the current-player field is cleared only if it still
        // points to it.
        release(mp);
    }

    @Override
    public void release() {
        release(getPlayer());
    }

    private void release(MediaPlayer playing) {
        if(playing != null){
            if(playing == getPlayer()){
                setPlayer(null);
            }
            ThreadPoolManager.getInstance().add(ThreadPoolManager.PoolKey.Release, playing::release, null);
        }
    }

    @Override
    public String formatResourceKey(String s) {
        // Keys here are already file names, and the constructor passes no resource prefix.
        return null;
    }

    @Override
    protected String getStatusChangeCategory() {
        return "CVEX";
    }

    @Override
    protected float getVolume() {
        return constant.AUDIO_VOLUME_CVEX;
    }
}
