/*
 * Plays one background track at a time with MediaPlayer, chosen by action strings and gated by the
 * playBGM preference, which defaults to on. playMatched and updatePref pick or toggle the track,
 * and resume rebuilds the player for playingBGM starting at savedPosition. release tears the
 * players down and keeps the position only when pausing a track that is playing. A track with a
 * nonzero nextResourceId plays once, then hands off to a second, looping player.
 */
package jp.co.ex.million_monster.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.text.TextUtils;

import jp.co.ex.million_monster.R;
import jp.pelleria.support.constant;

public class BGMPlayer {

    private Context context;
    private SharedPreferences sp;
    private BGM playingBGM;
    private MediaPlayer player;
    private MediaPlayer loopPlayer;
    private int savedPosition;

    public BGMPlayer(final Context context, final SharedPreferences sp) {
        this.context = context;
        this.sp = sp;
        // Home is chosen up front, and the resume call starts it at once unless playBGM is off.
        this.playingBGM = BGM.Home;
        resume();
    }

    public void playMatched(final String action) {
        BGM bgm = BGM.matches(action);
        // Sending the action of the current track again does nothing, so that track keeps playing
        // instead of restarting.
        if (bgm != null && bgm != playingBGM) {
            if (!canPlay()) {
                // With playback off, the players are freed and playingBGM keeps its old value.
                this.release();
            } else {
                this.playingBGM = bgm;
                this.resume();
            }
        }
    }

    public void release() {
        this.release(true);
    }

    /**
     * With pausing true, a playing track's position is kept for the next resume; in every other
     * case the position is reset to 0.
     */
    void release(boolean pausing) {

        if (player != null) {

            // 再生中に一時停止する場合のみ再生位置を保存する
            if (player.isPlaying() && pausing) {
                savedPosition = player.getCurrentPosition();
                player.stop();
            } else {
                savedPosition = 0;
            }

            player.release();
            player = null;
        }

        if (loopPlayer != null) {
            loopPlayer.release();
            loopPlayer = null;
        }
    }

    // 保存していたBGMを再開
    public void resume() {
        if (playingBGM == null || !canPlay()) {
            return;
        }
        // If a player still exists (a track change), this zeroes savedPosition. After an earlier
        // pause the player is already null, so the paused position carries through to seekTo
        // below.
        this.release(false);
        player = MediaPlayer.create(context, playingBGM.resourceID);
        setVolume(constant.AUDIO_VOLUME_BGM);
        if (playingBGM.isLoop()) {
            loopPlayer = null;
            player.setLooping(true);
        } else {
            loopPlayer = MediaPlayer.create(context, playingBGM.nextResourceId);
            loopPlayer.setLooping(true);
            // The first player runs once. On completion the looping player starts and takes over
            // the player field, so later release and setVolume calls act on the loop. Every enum
            // entry passes 0 as nextId, so each one takes the isLoop branch instead.
            player.setOnCompletionListener(mp -> {
                loopPlayer.start();
                player = loopPlayer;
            });
        }
        // For an intro-plus-loop track, savedPosition is a position in the first player only.
        player.seekTo(savedPosition);
        player.start();
    }

    public boolean updatePref(final String action) {
        SharedPreferences.Editor ed = sp.edit();
        final boolean isMatch;
        if (action.contains("BGM_ON")) {
            isMatch = true;
            ed.putBoolean("playBGM", true);
            ed.apply();

            // 最初にBGM ONボタンが押された場合は再生するBGMがないようなのでホームBGMの設定
            if (playingBGM == null)
            {
                playingBGM = BGM.Home;
            }

            // 以前の位置は保存しない
            savedPosition = 0;
            this.resume();
        } else if (action.contains("BGM_OFF")) {
            isMatch = true;
            ed.putBoolean("playBGM", false);
            ed.apply();
            this.release();
        } else {
            isMatch = false;
        }
        return isMatch;
    }

    void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }

    // 設定が一時停止なら再生されない
    public boolean canPlay() {
        return sp.getBoolean("playBGM", true);
    }

    public enum BGM {
        Battle(R.raw.bgm_02, "MUSIC_2_START", 0),
        BuildBattleField(R.raw.bgm_03, "MUSIC_3_START", 0),
        QuestField(R.raw.bgm_04, "MUSIC_4_START", 0),
        BossBattle(R.raw.bgm_05, "MUSIC_5_START", 0),
        BattleEnd(R.raw.bgm_06, "MUSIC_6_START", 0),
        Opening(R.raw.bgm_07, "MUSIC_7_START", 0),
        BGM08(R.raw.bgm_08, "MUSIC_8_START", 0),
        Home(R.raw.bgm_01, "MUSIC_1_START", 0);

        final int resourceID;
        private final String key;
        final int nextResourceId;

        BGM(int id, String k, int nextId) {
            this.resourceID = id;
            this.key = k;
            this.nextResourceId = nextId;
        }

        /**
         * Returns the first constant in declaration order whose key appears anywhere in action. A
         * null or empty action returns null.
         */
        static BGM matches(String action) {
            if(!TextUtils.isEmpty(action)){
                for (BGM value : values()) {
                    if (action.contains(value.key)) {
                        return value;
                    }
                }
            }
            return null;
        }

        boolean isLoop() {
            // 0 means there is no follow-on resource, so the track itself loops.
            return nextResourceId == 0;
        }
    }
}
