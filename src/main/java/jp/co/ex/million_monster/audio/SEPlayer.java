/*
 * Plays short sound effects through a SoundPool that preload fills with every SE entry. Effects
 * are chosen by action strings and gated by the playSE preference, which defaults to on. The map
 * from each SE to its pool sample ID is filled in preload and cleared in release. The Move sample
 * ID is also kept in moveId, so playMoveSE can skip the map lookup.
 */
package jp.co.ex.million_monster.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

import jp.co.ex.million_monster.R;

public class SEPlayer {

    private Context context;
    private SharedPreferences sp;
    private SoundPool pool;
    private HashMap<SE, Integer> map = new HashMap<>();
    /**
     * Set only in preload and keeps its last value after release, which is why playMoveSE checks
     * pool instead of this ID.
     */
    private int moveId;

    public SEPlayer(final Context context, final SharedPreferences sp) {
        this.context = context;
        this.sp = sp;
        preload();
    }

    public boolean playMatched(final String action) {

        boolean isMatch = false;

        if (canPlay()) {
            SE se = SE.matches(action);
            if (se != null) {
                Integer id = map.get(se);
                if (id != null) {
                    isMatch = true;
                    Log.d("SE", "play se : " + se.name());
                    playBase(id);
                }
            }
        }
        return isMatch;
    }

    public void playMoveSE() {
        if (canPlay() && pool != null) {
            Log.d("SE", "play move se");
            playBase(moveId);
        }
    }

    private void playBase(int id) {
        // Left and right volume 1, priority 0, loop 0 (play once) and rate 1 (normal speed).
        pool.play(id, 1, 1, 0, 0, 1);

    }

    public void preload() {

        // At most 5 effects sound at once, on the music stream. The last argument is the
        // sample-rate converter quality, left at 0.
        pool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);

        for (SE value : SE.values()) {
            // load returns an ID at once while decoding continues in the background, so an effect
            // played right after preload may be silent until its sample is ready.
            int id = pool.load(context, value.resourceID, 0);
            map.put(value, id);
            if (value == SE.Move) {
                moveId = id;
            }
        }
    }

    public void release() {
        // After release, pool is null. playMatched then finds an empty map and returns false, and
        // playMoveSE plays nothing, until preload() runs again.
        if (pool != null) {
            pool.release();
            map.clear();
            pool = null;
        }
    }

    public boolean updatePref(final String action) {
        SharedPreferences.Editor ed = sp.edit();
        final boolean isMatch;
        // Only the preference is written. Loaded samples stay in the pool, and canPlay gates the
        // next play.
        if (action.contains("SE_ON")) {
            isMatch = true;
            ed.putBoolean("playSE", true);
            ed.apply();
        } else if (action.contains("SE_OFF")) {
            isMatch = true;
            ed.putBoolean("playSE", false);
            ed.apply();
        } else {
            isMatch = false;
        }
        return isMatch;
    }

    // 設定が一時停止なら再生されない
    public boolean canPlay() {
        return sp.getBoolean("playSE", true);
    }

    public enum SE {
        Magic(R.raw.se_battle_00004, "battle_00004"),
        Cure(R.raw.se_battle_00005, "battle_00005"),
        Attack(R.raw.se_effect_00001, "effect_00001"),
        AttackCritical(R.raw.se_effect_00002, "effect_00002"),
        Skill1(R.raw.se_effect_00003, "effect_00003"),
        Skill1Critical(R.raw.se_effect_00004, "effect_00004"),
        Skill2(R.raw.se_effect_00005, "effect_00005"),
        Skill3(R.raw.se_effect_00006, "effect_00006"),
        Skill4(R.raw.se_effect_00007, "effect_00007"),
        Skill5(R.raw.se_effect_00008, "effect_00008"),
        Move(R.raw.se_button_00, "MOVING"); // 移動SE

        final int resourceID;
        private final String key;

        SE(int id, String k) {
            this.resourceID = id;
            this.key = k;
        }

        /**
         * Keys are matched as substrings in declaration order, so the first listed SE whose key
         * appears in action wins. For example, an action containing MOVING maps to Move.
         */
        static SE matches(String action) {
            if(!TextUtils.isEmpty(action)) {
                for (SE value : values()) {
                    if (action.contains(value.key)) {
                        return value;
                    }
                }
            }
            return null;
        }
    }
}
