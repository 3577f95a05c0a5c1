/*
 * Startup screen: onCreate migrates preferences, builds a CVPlayer from the default shared
 * preferences, then sets up a blinking start button. Tapping the button launches MainActivity and
 * then asks for a weighted random voice. onResume records the install referrer from the launching
 * intent each time the activity comes to the front.
 */
package jp.co.ex.million_monster.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;

import java.util.HashMap;
import java.util.Random;

import jp.co.ex.million_monster.R;
import jp.co.ex.million_monster.audio.CVPlayer;
import jp.pelleria.activities.MainActivity;
import jp.pelleria.support.EventTracker;
import jp.pelleria.support.PreferenceMigrator;

/**
 * 起動用アクティビティ
 */
public class StartUpActivity extends Activity {

    private CVPlayer cvPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.startup);

        // プリファレンス設定の移行
        PreferenceMigrator.migrate("activities.MainActivity", this);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Built before setButton runs, so the tap handler always finds cvPlayer set.
        cvPlayer = new CVPlayer(getApplicationContext(), sp);

        setButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ----- Event Tracking ----- //
        EventTracker.saveInstallationReferrer(this, getIntent());
    }

    // ボタンの設定（点滅を設定）
    private void setButton(){

        // スタートボタンを押したときの処理
        ImageButton btn = findViewById(R.id.startButton);
        btn.setOnClickListener(view -> {
            // メインの画面アクティビティを呼び出す
            Intent intent = new Intent(StartUpActivity.this, MainActivity.class);
            // CLEAR_TOP closes any activities above an existing MainActivity in the task instead
            // of stacking a new copy on top of them.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            // The voice is requested after the launch request, through this activity's CVPlayer.
            playVoiceOnTapStartButton();
        });

        // スタートボタンを点滅させる
        AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.3f);
        // Each pass fades from full to 30% opacity over one second. REVERSE then fades back and
        // INFINITE repeats it, so the button pulses on a two-second cycle.
        alpha.setDuration(1000);
        alpha.setRepeatMode(AlphaAnimation.REVERSE);
        alpha.setRepeatCount(AlphaAnimation.INFINITE);
        btn.startAnimation(alpha);
    }

    /**
     * スタートボタンを押した時のボイス
     */
    void playVoiceOnTapStartButton() {
        // The map starts empty, so playVoiceRandom's size check skips the draw and no voice plays.
        HashMap<String, Integer> cvRateMap = new HashMap<String, Integer>() {
        };
        playVoiceRandom(cvRateMap);
    }

    /**
     * ランダムでCVを再生
     * @param cvRateMap ボイスのキーと出現率の対応
     */
    void playVoiceRandom(final HashMap<String, Integer> cvRateMap) {
        // Besides this empty check, Random.nextInt needs a positive bound, so the rates must add
        // up to more than zero.
        if (cvRateMap.size() > 0) {

            int sum = 0;
            for (int rate : cvRateMap.values()) {
                sum += rate;
            }

            // Weighted pick, example: with rates {a:1, b:3}, sum is 4 and r is 0..3. If a comes
            // first, r=0 drops to -1 at a (1 chance in 4), while r=1..3 become 0..2 after a and go
            // below zero at b. HashMap order varies, but each key still gets a share of the range
            // equal to its rate.
            int r = new Random().nextInt(sum);
            for (String cvKey : cvRateMap.keySet()) {
                r -= cvRateMap.get(cvKey);
                if (r < 0) {
                    if (cvPlayer != null) {
                        cvPlayer.playMatched(cvKey);
                    }
                    break;
                }
            }
        }
    }
}
