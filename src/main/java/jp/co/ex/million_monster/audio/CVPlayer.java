/*
 * Plays one voice clip at a time from app resources, chosen by a key found in an action string and
 * gated by the playCV preference, which defaults to on. Starting a clip first releases the
 * previous player. updatePref only writes the preference on CV_ON or CV_OFF, so a clip already
 * playing is not stopped.
 */
package jp.co.ex.million_monster.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class CVPlayer {

    private Context context;
    private SharedPreferences sp;
    private MediaPlayer player;

    public CVPlayer(final Context context, final SharedPreferences sp) {
        this.context = context;
        this.sp = sp;
    }

    public boolean playMatched(final String action) {

        boolean isMatch = false;

        if (canPlay()) {
            CV cv = CV.matches(action);
            if (cv != null) {
                isMatch = true;
                // A resource ID of 0, as on Stop, means stop the current clip. The player stays
                // allocated until the next release.
                if (cv.resourceID == 0 && player != null) {
                    player.stop();
                } else {
                    // Frees the previous clip before creating the next, so only one CV plays at a
                    // time.
                    release();
                    Log.d("CV", "play cv : " + cv.name());
                    player = MediaPlayer.create(context, Uri.parse(cv.getFileName(context)));
                    // 停止用の項目などで再生できる音声がない場合は何もしない
                    if (player != null) {
                        player.start();
                    }
                }
            }
        }
        // True whenever a CV key matched and playCV is on, even if no player could be created.
        return isMatch;
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public boolean updatePref(final String action) {
        SharedPreferences.Editor ed = sp.edit();
        final boolean isMatch;
        if (action.contains("CV_ON")) {
            isMatch = true;
            ed.putBoolean("playCV", true);
            ed.apply();
        } else if (action.contains("CV_OFF")) {
            isMatch = true;
            ed.putBoolean("playCV", false);
            ed.apply();
        } else {
            isMatch = false;
        }
        return isMatch;
    }

    // 設定が一時停止なら再生されない
    public boolean canPlay() {
        return sp.getBoolean("playCV", true);
    }

    public enum CV {
        Stop(0, "voice_stop");

        final int resourceID;
        private final String key;

        CV(int id, String k) {
            this.resourceID = id;
            this.key = k;
        }

        String getFileName(Context context) {
            String packageName = context.getPackageName();
            return "android.resource://" + packageName + "/" + resourceID;
        }

        /**
         * First constant in declaration order whose key appears in action. A null or empty action
         * returns null.
         */
        static CV matches(String action) {
            if(!TextUtils.isEmpty(action)) {
                for (CV value : values()) {
                    if (action.contains(value.key)) {
                        return value;
                    }
                }
            }
            return null;
        }
    }
}
