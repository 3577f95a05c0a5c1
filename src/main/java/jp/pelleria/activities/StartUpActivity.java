/*
 * Runs the launch screen: a start button, an optional intro video and an optional cache-clearing
 * button, ending in a switch to MainActivity. onCreate migrates preferences, loads them, and
 * creates the voice player on a background pool while it wires the buttons and video. Tapping
 * start either plays the video, whose completion opens MainActivity, or opens it at once when
 * there is no usable video. Touches on the shared tap layout are routed to whichever button they
 * hit.
 */
package jp.pelleria.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.VideoView;

import java.util.Random;

import jp.pelleria.R;
import jp.pelleria.audio.CVPlayer;
import jp.pelleria.file.CacheManager;
import jp.pelleria.support.DialogManager;
import jp.pelleria.support.DisplayInfo;
import jp.pelleria.support.EventTracker;
import jp.pelleria.support.MessageManager;
import jp.pelleria.support.OKDialogFragment;
import jp.pelleria.support.PreferenceMigrator;
import jp.pelleria.support.ThreadPoolManager;
import jp.pelleria.support.YesNoDialogFragment;
import jp.pelleria.support.constant;
import jp.pelleria.web.entity.WebViewHelper;

public class StartUpActivity extends BaseActivity {

    /**
     * Both buttons can stay null-free only after setupButton; clearCacheButton stays null when its
     * drawable is absent.
     */
    private ImageButton startImageButton;
    private ImageButton clearCacheButton;
    private SharedPreferences sp;

    private MessageManager messageManager;
    /**
     * Assigned on the Init thread pool, so it may still be null when a voice is first requested.
     */
    private CVPlayer cvPlayer;
    /**
     * Set only when a "startup" raw resource exists, and reset to null if the prepared video has
     * no audio session.
     */
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.startup);
        // Migrates old preferences before the default preferences are read below.
        PreferenceMigrator.migrate("activities.MainActivity", this);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        messageManager = new MessageManager(this);
        // The voice player is built off the main thread; playVoiceRandom checks it for null to
        // cover the gap before this finishes.
        ThreadPoolManager.getInstance().add(ThreadPoolManager.PoolKey.Init,
                () -> cvPlayer = new CVPlayer(getApplicationContext(), sp), null);

        setupButton();
        setupMovie(sp);
        setTapLayout();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applies the video scale on each focus change; it does nothing when there is no video.
        fixVideoViewZoom();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records the referrer from the launching intent on every resume.
        EventTracker.saveInstallationReferrer(this, getIntent());
    }

    private void setupButton() {
        startImageButton = findViewById(R.id.startButton);
        startImageButton.setOnClickListener(view -> {
            // Once start is tapped, the cache button is hidden and unhooked so it can't run while
            // the video plays or the next screen opens.
            if (clearCacheButton != null) {
                clearCacheButton.setOnClickListener(null);
                clearCacheButton.setVisibility(View.GONE);
            }
            // With a video, the button hides and playback starts; MainActivity then opens from the
            // completion listener set in setupMovie.
            if (videoView != null) {
                startImageButton.clearAnimation();
                startImageButton.setVisibility(View.GONE);
                videoView.start();
            } else {
                startMainActivity();
            }
        });

        String pkgName = getApplicationContext().getPackageName();
        String clearCacheName = "clear_cache_button";
        // getIdentifier returns 0 when no such drawable is packaged, so the cache button is wired
        // only when the image exists.
        final int resId = getResources().getIdentifier(clearCacheName, "drawable", pkgName);
        if(0 < resId){
            clearCacheButton = findViewById(R.id.clearCacheButton);
            clearCacheButton.setImageResource(resId);
            clearCacheButton.setOnClickListener((v)->{
                YesNoDialogFragment ynDlg = new YesNoDialogFragment();
                ynDlg.setOnClickListeners((dialog, which)->{
                    // ok
                    final CacheManager cacheManager = new CacheManager(StartUpActivity.this);
                    cacheManager.deleteUnusedFilesAll();
                    final WebView webView = new WebViewHelper(StartUpActivity.this, sp).getWebView();
                    webView.clearCache(true);
                    DialogManager.setDialogFragmentKeys(this, new OKDialogFragment(), "",
                            "dialog.message.cache.success", "complete", null);
                }, null);
                // The callback fills in the Yes and No button labels from the localized messages
                // before the dialog is shown.
                DialogManager.setDialogFragmentBase(this, ynDlg, "dialog.message.cache", "cache", (d, b)->{
                    String okMsg = messageManager.get("dialog.select.ok");
                    String ngMsg = messageManager.get("dialog.select.cancel");
                    b.putString("YesText", okMsg);
                    b.putString("NoText", ngMsg);
                });

            });
        }
    }

    void startAnimation () {
        // Pulses the start button between full and 30% opacity, one second each way, forever.
        Animation anim = new AlphaAnimation(1.0f, 0.3f);
        anim.setDuration(1000);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        startImageButton.startAnimation(anim);
    }

    void startMainActivity () {
        Intent intent = new Intent(StartUpActivity.this, MainActivity.class);
        // NEW_TASK with CLEAR_TOP clears any activities above an existing MainActivity instead of
        // stacking a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        // A voice line is played as the main screen opens; nothing plays if the voice player isn't
        // ready yet.
        playVoiceRandom();

    }

    /**
     * Weighted pick: with rates {a:1, b:3}, total is 4 and triger is in 0..3; a is chosen for 0
     * and b for 1 to 3.
     */
    void playVoiceRandom () {
        if(constant.AUDIO_CV_RATE_MAP.size() <= 0) { return; }
        int total = 0;
        for(Integer rate : constant.AUDIO_CV_RATE_MAP.values()){
            total += rate;
        }
        Random rand = new Random();
        // triger is the draw; subtracting each rate in turn finds the key whose cumulative range
        // holds it.
        int triger = rand.nextInt(total);
        for (String key : constant.AUDIO_CV_RATE_MAP.keySet()) {
            triger -= constant.AUDIO_CV_RATE_MAP.get(key);
            if (triger < 0) {
                if(cvPlayer != null){
                    // Builds a CVPlayer trigger; it matches only when the key has the form
                    // voice_<digits>.
                    String trigger = "CVcheck{"+key+"}";
                    cvPlayer.playMatched(trigger);
                }
                break;
            }
        }
    }

    void setSplashVisibility (int visibility) {
        startImageButton.setVisibility(visibility);
        findViewById(R.id.startImageView).setVisibility(visibility);
    }

    void setupMovie (SharedPreferences sp) {

        final String packageName = this.getPackageName();
        // getIdentifier yields 0 when the app has no "startup" raw video, which sends control to
        // the plain splash branch.
        final int id = getResources().getIdentifier("startup", "raw", packageName);
        if(0 < id) {
            final Uri uri = Uri.parse("android.resource://" + packageName + "/" + id);
            videoView = findViewById(R.id.videoView);
            videoView.setVideoURI(uri);
            // Moves to 1 ms before playback starts.
            videoView.seekTo(1);
            videoView.setOnCompletionListener(mp -> startMainActivity());
            videoView.setOnPreparedListener(mp -> {
                // A prepared video with no audio session falls back to the static splash, and
                // nulling videoView makes the start button open MainActivity directly.
                if (mp.getAudioSessionId() > 0) {
                    startImageButton.setVisibility(View.VISIBLE);
                    // The video's volume follows the sound effect setting, on by default.
                    if (sp.getBoolean("playSE", true)) {
                        mp.setVolume(1.0f, 1.0f);
                    } else {
                        mp.setVolume(0.0f, 0.0f);
                    }
                } else {
                    setSplashVisibility(View.VISIBLE);
                    videoView = null;
                }
                startAnimation();
            });
        } else {
            setSplashVisibility(View.VISIBLE);
            startAnimation();
        }
    }

    void fixVideoViewZoom () {
        if (videoView == null) { return; }

        DisplayInfo info = new DisplayInfo(this);
        // Scale is the view aspect ratio times 2436/1124; for a 1080x1920 view that is
        // 1080*2436/(1920*1124) ≈ 1.22, applied equally to both axes.
        float ratio = (float)info.getViewWidth()*2436/((float)info.getViewHeight()*1124);

        videoView.setScaleX(ratio);
        videoView.setScaleY(ratio);
    }

    @Override
    public void onTouchLayoutClickListener(MotionEvent evt) {
        // The cache button is tested first, so a touch over both buttons goes to it.
        if(clearCacheButton != null && isTouchView(clearCacheButton, evt)){
            clearCacheButton.performClick();
        } else if(isTouchView(startImageButton, evt)){
            startImageButton.performClick();
        }
    }

}
