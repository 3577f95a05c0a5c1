/*
 * Plays voice files from the app's sounds file directory, named by the argument of a CVEXcheck
 * action. Playback is gated by the playCV preference, the same key CVPlayer uses. Each match gets
 * its own MediaPlayer, so clips can overlap. Players stay in the list until they finish or
 * release() frees them all.
 */
package jp.co.ex.million_monster.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import jp.pelleria.support.ResourceManager;
import jp.pelleria.support.Str;

public class CVEXPlayer {

    private final String TRIGGER = "CVEXcheck";
    private final float DEFAULT_VOLUME = 1.0f;

    private Context context;
    private SharedPreferences sp;
    private ArrayList<MediaPlayer> players = new ArrayList<>();

    public CVEXPlayer(final Context context, final SharedPreferences sp) {
        this.context = context;
        this.sp = sp;
    }

    /**
     * Returns true once the named file exists, even if MediaPlayer.create gives null and nothing
     * plays. A missing file, no argument or playCV off gives false.
     */
    public boolean playMatched(final String action) {
        boolean isMatch = false;

        if (canPlay()) {
            if (action.contains(TRIGGER)) {
                String fileName = Str.getCustomSchemeArgument(TRIGGER, action);
                if (fileName != null) {
                    File cvDir = context.getFileStreamPath(ResourceManager.Type.sounds.name());
                    File cvFile = new File(cvDir.getAbsolutePath(), fileName);
                    if (cvFile.exists()) {
                        Uri soundUri = Uri.fromFile(cvFile);
                        MediaPlayer mediaPlayer = MediaPlayer.create(context, soundUri);
                        if (mediaPlayer != null) {
                            // A finished player frees itself and leaves the list, so release()
                            // only sees players that are still active.
                            mediaPlayer.setOnCompletionListener(mp -> {
                                mp.release();
                                players.remove(mp);
                            });
                            mediaPlayer.setVolume(DEFAULT_VOLUME, DEFAULT_VOLUME);
                            players.add(mediaPlayer);
                            mediaPlayer.start();
                        }
                        isMatch = true;
                    }
                }
            }
        }
        return isMatch;
    }

    public void release() {
        for (MediaPlayer player : players) {
            player.release();
        }
        players.clear();
    }

    public boolean canPlay() {
        return sp.getBoolean("playCV", true);
    }

}
