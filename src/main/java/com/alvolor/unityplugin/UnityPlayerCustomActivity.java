/*
 * Extends the Unity player activity to pass lifecycle callbacks and activity results on to the
 * plugin classes, to hand notification-click extras to Unity, and to draw a splash overlay on top
 * of the Unity view. The overlay runs on timed Handler posts: a black background and logo fade in
 * for one second and out for one second, then a splash image, progress bar, percent text and
 * animated loading text appear. Unity-side code drives the bar through setLoadingBarProgress and
 * removes the overlay through destroySplashView; both go through the static instance, which is set
 * in onCreate and cleared in onDestroy. Each onStop starts a data service, by default only while
 * on Wi-Fi.
 */
package com.alvolor.unityplugin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.alvolor.unityplugin.facebook.FacebookPlugin;
import com.alvolor.unityplugin.flurry.FlurryPlugin;
import com.alvolor.unityplugin.gms.GameServicesPlugin;
import com.alvolor.unityplugin.iap.IapPlugin;
import com.alvolor.unityplugin.ironsource.IronSourcePlugin;
import com.alvolor.unityplugin.localytics.LocalyticsPlugin;
import com.alvolor.unityplugin.tenjin.TenjinPlugin;
import com.localytics.android.Localytics;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Locale;

public class UnityPlayerCustomActivity extends UnityPlayerActivity {
    private static final String TAG = "UnityPlayerCustomActivity";

    /**
     * Progress values below are drawable level units, where 100 units equal 1%; one tick runs
     * every 33 ms.
     */
    private static final int PROGRESS_ANIMATION_INTERVAL = 33;
    /**
     * Per-tick steps: 2.4% per tick below 50%, then 0.3%. From 0 toward the initial 80% target, 21
     * ticks reach 5040, and 99 more reach 8000, about 4 seconds in total.
     */
    private static final int PROGRESS_SPEED_BEFORE_FIFTY = 240;
    private static final int PROGRESS_SPEED_AFTER_FIFTY = 30;
    private static final int LOADING_TEXT_ANIMATION_INTERVAL = 166;
    private static final int LOADING_TEXT_DOTS_MAX = 3;
    /**
     * 50% in level units; the point where the step size drops.
     */
    private static final int HALF_PROGRESS = 5000;
    /**
     * Initial target, so the bar climbs to 80% before Unity sets anything.
     */
    private static final int FAKE_PROGRESS = 8000;
    /**
     * Font sizes are in reference pixels and are multiplied by the width scale, then applied as
     * raw pixels.
     */
    private static final int PROGRESS_TEXT_FONT_SIZE = 35;
    private static final int LOADING_TEXT_FONT_SIZE = 50;
    private static final long FADING_DURATION = 1000;
    /**
     * Divisor that turns bytes into whole MiB in getAvailableDiskSpace.
     */
    private static final long MEGA_BYTE = 1024 * 1024;

    public static final String LOCAL_PREFS_NAME = "LocalNotificationLocalData";

    public static final String LOCALYTICS_PREFS_NAME = "LocalyticsData";

    /**
     * Read by processData on each onStop; changed only through the static setOnlyUploadOnWifi.
     */
    private boolean onlyUploadOnWifi = true;

    // Sizes specified according to 1136x640 screen resolution.
    private static final Point REFERENCE_SCREEN_RESOLUTION = new Point(1136, 640);
    /**
     * Splash image size in reference pixels, larger than the reference screen so it can cover
     * wider displays.
     */
    private static final Point SPLASH_SIZE = new Point(1280, 852);
    private static final Point PROGRESS_BAR_SIZE = new Point(374, 50);
    /**
     * Position points are right and bottom margins from the bottom-right corner, in reference
     * pixels.
     */
    private static final Point PROGRESS_BAR_POS = new Point(20, 12);
    private static final Point PROGRESS_TEXT_SIZE = new Point(120, 45);
    private static final Point PROGRESS_TEXT_POS = new Point(113, 17);
    private static final Point LOADING_TEXT_SIZE = new Point(220, 100);
    private static final Point LOADING_TEXT_POS = new Point(54, 20);

    /**
     * Each view is null before it is added and is set back to null when removed; the add and
     * remove methods use these null checks as state.
     */
    private ImageView background;
    private ImageView companyLogo;
    private ImageView progressBarBg;
    private ImageView progressBar;
    private TextView progressText;
    private TextView loadingText;

    /**
     * Shown level and goal in level units; each animation tick moves progress toward
     * targetProgress.
     */
    private int progress = 0;
    private int targetProgress = FAKE_PROGRESS;
    private int loadingTextDots;
    /**
     * True while one animation tick is pending, so that only one tick chain runs at a time.
     */
    private boolean isProgressBarWorking = false;

    /**
     * Static helpers dereference this, so calling them before onCreate or after onDestroy throws
     * NullPointerException.
     */
    private static UnityPlayerCustomActivity instance;

    public static UnityPlayerCustomActivity getInstance() {
        return instance;
    }

    private Point screenSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Quit any existing Unity player before creating the activity again.
        if (mUnityPlayer != null) {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }

        super.onCreate(savedInstanceState);

        // Set after super.onCreate so the static entry points reach the live activity.
        instance = this;

        // Call onActivityCreate for all plugins that implemented it.
        GameServicesPlugin.onActivityCreate(this);
        IapPlugin.onActivityCreate(this);
        FacebookPlugin.onActivityCreate(this);

        Intent intent = getIntent();
        // At creation, click extras are only stored through the plugin preference setters;
        // onNewIntent instead sends them straight to Unity.
        if (intent.hasExtra("LocalClickData")) {
            LocalNotificationPlugin.setPreferenceString("LocalClickData", intent.getStringExtra("LocalClickData"));
        }
        if (intent.hasExtra("LocalyticsClickData")) {
            LocalyticsPlugin.setPreferenceString("LocalyticsClickData", intent.getStringExtra("LocalyticsClickData"));
        }

        // The "ll" extra triggers Localytics push-open handling, both here and in onNewIntent.
        if (intent.hasExtra("ll")) {
            Localytics.handlePushNotificationOpened(intent);
        }

        // Must come before addBackground and addCompanyLogo, which size their views from
        // screenSize.
        screenSize = getRealScreenSize();

        addBackground();
        addCompanyLogo();
        // Starts the timed chain: logo fade-in, fade-out, then the splash and loading widgets.
        fadeInCompanyLogo();
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryPlugin.onActivityStart(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        IronSourcePlugin.onActivityPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TenjinPlugin.onActivityResume(this);
        IronSourcePlugin.onActivityResume(this);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Every result is passed to all three plugins in turn, whatever the requestCode.
        GameServicesPlugin.onActivityResult(this, requestCode, resultCode, data);
        IapPlugin.onActivityResult(this, requestCode, resultCode, data);
        FacebookPlugin.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.hasExtra("ll")) {
            Localytics.handlePushNotificationOpened(intent);
        }
        LocalyticsPlugin.onNewIntent(this, intent);

        // Forward notification click data to Unity and consume it.
        if (intent.hasExtra("LocalClickData")) {
            String localClickData = intent.getStringExtra("LocalClickData");
            intent.removeExtra("LocalClickData");
            // The value is prefixed with its extra name, so the Unity receiver can tell the two
            // sources apart, e.g. "LocalClickData:" followed by the data.
            SendMessageToUnity("TabViewAdditiveScene(Clone)", "OnClickNotification", "LocalClickData:" + localClickData);
        }
        if (intent.hasExtra("LocalyticsClickData")) {
            String localyticsClickData = intent.getStringExtra("LocalyticsClickData");
            intent.removeExtra("LocalyticsClickData");
            SendMessageToUnity("TabViewAdditiveScene(Clone)", "OnClickNotification", "LocalyticsClickData:" + localyticsClickData);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryPlugin.onActivityStop(this);
        GameServicesPlugin.onActivityStop(this);
        // Runs on every stop, so the service may be started many times in one session.
        processData();
    }

    @Override
    public void onDestroy() {
        IapPlugin.onActivityDestroy(this);
        instance = null;
        super.onDestroy();
    }

    /**
     * Needs a live instance, otherwise it throws NullPointerException.
     */
    public static void setOnlyUploadOnWifi(boolean value) {
        instance.onlyUploadOnWifi = value;
    }

    /**
     * When Wi-Fi is required, any exception during the check (for example a null NetworkInfo from
     * getNetworkInfo on a device without Wi-Fi) leaves isOnWifi false, so the service is not
     * started.
     */
    private void processData() {
        if (onlyUploadOnWifi) {
            // Make sure we're on wifi.
            boolean isOnWifi = false;
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                isOnWifi = networkInfo.isConnectedOrConnecting();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!isOnWifi) {
                return;
            }
        }

        // Start upload service.
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(this, KaDataHandlingService.class);
        startService(serviceIntent);
    }

    /**
     * Exceptions from UnitySendMessage are printed and swallowed, so a failed send does not reach
     * the caller.
     */
    public void SendMessageToUnity(String gameObject, String functionName, String argument) {
        try
        {
            UnityPlayer.UnitySendMessage(gameObject, functionName, argument);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Callable from any thread; view removal is posted to the UI thread because views may only be
     * changed there.
     */
    public static void destroySplashView() {
        instance.destroySplashViewOnUiThread();
    }

    public void destroySplashViewOnUiThread() {
        // Each remove method returns early if its view is already gone, so repeated calls, or a
        // call before the progress widgets exist, are harmless.
        this.runOnUiThread(new Runnable() { public void run() {
            removeCompanyLogo();
            removeBackground();
            removeProgressBar();
        }});
    }

    /**
     * Takes a percentage and turns it into level units: 60 becomes target 6000.
     */
    public static void setLoadingBarProgress(int progress) {
        instance.setFakeProgress(progress);
    }
    /**
     * If the new target is below the current progress, the next tick adds a step and then clamps
     * to the target, so the bar jumps down. If called before the bar exists, the tick ends at once
     * but the target is kept for the animation that starts after the fade-out.
     */
    public void setFakeProgress(int fakeProgress) {
        this.targetProgress = fakeProgress * 100;
        this.runOnUiThread(new Runnable() { public void run() {
            animateProgressBar();
        }});
    }

    /**
     * Fraction of the current heap in use: total 64 MiB with 16 MiB free gives 0.75. This uses
     * totalMemory, while getTotalMemory reports maxMemory, so the two have different bases.
     */
    public static float getMemoryUsageRatio(){
        Runtime runtime = Runtime.getRuntime();
        long totalMemory    = runtime.totalMemory();
        long freeMemory     = runtime.freeMemory();
        return 1f - ((float)freeMemory) / totalMemory;
    }

    public static long getTotalMemory(){
        return Runtime.getRuntime().maxMemory();
    }
    public static long getFreeMemory(){
        return Runtime.getRuntime().freeMemory();
    }

    /**
     * After the one-second fade, replaces the logo with the splash and loading widgets; this runs
     * from the delay posted by fadeInCompanyLogo.
     */
    private void fadeOutCompanyLogo() {
        if (companyLogo == null || companyLogo.getParent() == null) {
            return;
        }

        // Forces full opacity so the fade always starts from 1, even if the fade-in has not quite
        // finished.
        companyLogo.setAlpha(1F);
        companyLogo.animate().alpha(0).setDuration(FADING_DURATION);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                // destroySplashView during the fade-out has removed the splash already.
                if (background == null) {
                    return;
                }
                removeCompanyLogo();
                showBackground();
                addProgressBar();
                addProgressText();
                addLoadingText();
                animateProgressBar();
                animateLoadingText();
            }
        },FADING_DURATION);
    }

    private void removeCompanyLogo() {
        if (companyLogo == null || companyLogo.getParent() == null) {
            return;
        }

        ((ViewGroup)companyLogo.getParent()).removeView(companyLogo);
        // Clears the Glide request bound to the view so that the loaded image is released.
        Glide.with(instance).clear(companyLogo);
        companyLogo = null;
    }

    private void removeBackground() {
        if (background == null || background.getParent() == null) {
            return;
        }

        ((ViewGroup)background.getParent()).removeView(background);
        Glide.with(instance).clear(background);
        background = null;
    }

    /**
     * progressBarBg serves as the check for all four widgets, because the fade-out runnable adds
     * all of them together on the UI thread.
     */
    private void removeProgressBar() {
        if (progressBarBg == null || progressBarBg.getParent() == null) {
            return;
        }

        ((ViewGroup)progressBarBg.getParent()).removeView(progressBarBg);
        Glide.with(instance).clear(progressBarBg);
        progressBarBg = null;

        ((ViewGroup)progressBar.getParent()).removeView(progressBar);
        Glide.with(instance).clear(progressBar);
        progressBar = null;

        ((ViewGroup)progressText.getParent()).removeView(progressText);
        progressText = null;

        ((ViewGroup)loadingText.getParent()).removeView(loadingText);
        loadingText = null;
    }

    /**
     * Picks a scale from the screen aspect ratio. The reference ratio is 1136/640 = 1.775.
     */
    private void addBackground() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Calculate aspect ratio.
        float referenceRatio = (float) REFERENCE_SCREEN_RESOLUTION.x / REFERENCE_SCREEN_RESOLUTION.y;
        float screenRatio = (float) screenSize.x / screenSize.y;

        float scale;
        // 1920x1080 (1.777) is classic: scale 1920/1136 ≈ 1.69, so the view is 2163x1440 and runs
        // past the right edge. 2340x1080 (2.17) uses 2340/1280 ≈ 1.83, which fills the width
        // exactly at 2340x1557. A ratio of exactly 2 also takes the extra-wide branch. 1024x768
        // uses 0.901, which gives about 1153x767.
        if (screenRatio >= referenceRatio && screenRatio < 2) {
            // Classic screens.
            scale =  (float) screenSize.x /  REFERENCE_SCREEN_RESOLUTION.x;
        } else if (screenRatio > referenceRatio) {
            // Extra wide screens.
            scale = (float) screenSize.x / SPLASH_SIZE.x;
        } else {
            // Screens narrower than the reference resolution.
            scale =  (float) screenSize.x / REFERENCE_SCREEN_RESOLUTION.x;
        }

        layoutParams.width = (int)(SPLASH_SIZE.x * scale);
        layoutParams.height = (int)(SPLASH_SIZE.y * scale);
        layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;

        background = new ImageView(this);
        // Plain black until showBackground loads the splash image into this same view.
        background.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
        addContentView(background, layoutParams);
    }

    private void addCompanyLogo() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.width = screenSize.x / 2;
        // Width is half the screen width, and height keeps a width-to-height ratio of 2.9779: 1920
        // gives 960x322. screenSize.x / 2 is integer division, done before the cast.
        layoutParams.height = (int) ((double) (screenSize.x / 2) / 2.9779);
        layoutParams.gravity = Gravity.CENTER;

        companyLogo = new ImageView(this);
        addContentView(companyLogo, layoutParams);

        Glide.with(this).load(R.drawable.company_logo_splash).into(companyLogo);
    }

    private void addProgressBar()
    {
        // Scale depends on width only. At 1920 wide it is about 1.69, giving a 632x84 bar placed
        // 33 px from the right and 20 px from the bottom.
        float scale = (float) screenSize.x / REFERENCE_SCREEN_RESOLUTION.x;

        FrameLayout.LayoutParams progressBarParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressBarParams.width = (int)(PROGRESS_BAR_SIZE.x * scale);
        progressBarParams.height = (int)(PROGRESS_BAR_SIZE.y * scale);
        progressBarParams.rightMargin = (int)(PROGRESS_BAR_POS.x * scale);
        progressBarParams.bottomMargin = (int)(PROGRESS_BAR_POS.y * scale);
        progressBarParams.gravity = Gravity.END | Gravity.BOTTOM;

        progressBarBg = new ImageView(this);
        progressBarBg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addContentView(progressBarBg, progressBarParams);
        Glide.with(this).load(R.drawable.loadingbar_base).into(progressBarBg);
        progressBarBg.setAlpha(0F);
        progressBarBg.animate().alpha(1).setDuration(2000);

        progressBar = new ImageView(this);
        // Uses the same layout params object as the base image, so the fill lies exactly over it.
        addContentView(progressBar, progressBarParams);

        progressBar.setImageResource(R.drawable.clip_progressbar);
        // Level 0 starts the fill empty; animation ticks then raise it toward targetProgress.
        progressBar.getDrawable().setLevel(0);
        progressBar.getDrawable().invalidateSelf();
        progressBar.setAlpha(0F);
        progressBar.animate().alpha(1).setDuration(2000);
    }

    /**
     * Each call posts one tick 33 ms later, and the tick posts the next one until progress reaches
     * the target. The flag makes extra calls no-ops while a tick is pending, so repeated progress
     * updates do not speed up the bar.
     */
    private void animateProgressBar() {
        if (isProgressBarWorking)
        {
            return;
        }
        isProgressBarWorking = true;

        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Once destroySplashView has removed the bar, the chain stops and clears the flag
                // so a later call can start again.
                if (progressBar == null) {
                    isProgressBarWorking = false;
                    return;
                }

                int speed = progress < HALF_PROGRESS ? PROGRESS_SPEED_BEFORE_FIFTY : PROGRESS_SPEED_AFTER_FIFTY;
                progress += speed;
                if (progress > targetProgress) {
                    progress = targetProgress;
                }

                progressBar.getDrawable().setLevel(progress);
                progressBar.getDrawable().invalidateSelf();
                // Integer division rounds down: 5040 shows "50%". Locale.ENGLISH keeps the digits
                // ASCII.
                progressText.setText(String.format(Locale.ENGLISH, "%d%%", progress / 100));
                // Cleared before the recursive call so that call passes the guard and posts the
                // next tick.
                isProgressBarWorking = false;

                if (progress < targetProgress) {
                    animateProgressBar();
                }
            }
        },PROGRESS_ANIMATION_INTERVAL);
    }

    /**
     * Repeats every 166 ms until loadingText is removed or the activity is destroyed, cycling
     * through "LOADING", "LOADING.", "LOADING..", "LOADING..." and back.
     */
    private void animateLoadingText() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (loadingText == null || isDestroyed()) {
                    return;
                }

                String dots = "";
                for (int i = 0; i < loadingTextDots; ++i) {
                    dots += ".";
                }
                // The counter runs 0, 1, 2, 3 and then wraps to 0, so it gives the dot count for
                // the next text.
                ++loadingTextDots;

                if (loadingTextDots > LOADING_TEXT_DOTS_MAX) {
                    loadingTextDots = 0;
                }

                // Replaces the "Loading..." text set in addLoadingText after the first 166 ms.
                loadingText.setText("LOADING" + dots);

                animateLoadingText();
            }
        },LOADING_TEXT_ANIMATION_INTERVAL);
    }

    private void addProgressText() {
        float scale = (float) screenSize.x / REFERENCE_SCREEN_RESOLUTION.x;
        FrameLayout.LayoutParams progressTextParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressTextParams.width = (int)(PROGRESS_TEXT_SIZE.x * scale);
        progressTextParams.height = (int)(PROGRESS_TEXT_SIZE.y * scale);
        progressTextParams.rightMargin = (int)(PROGRESS_TEXT_POS.x * scale);
        progressTextParams.bottomMargin = (int)(PROGRESS_TEXT_POS.y * scale);
        progressTextParams.gravity = Gravity.END | Gravity.BOTTOM;

        progressText = new TextView(this);
        Typeface typeface = Typeface.createFromAsset(getAssets(),  "fonts/speedy.ttf");
        progressText.setTypeface(typeface);
        progressText.setTextColor(ContextCompat.getColor(this, R.color.white));
        progressText.setText("0%");
        // Raw pixels scaled from the reference: 35 × 1.69 gives 59 px on a 1920-wide screen.
        progressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(PROGRESS_TEXT_FONT_SIZE * scale));
        progressText.setShadowLayer(2,0,1, ContextCompat.getColor(this, R.color.black));
        addContentView(progressText, progressTextParams);

        progressText.setAlpha(0F);
        progressText.animate().alpha(1).setDuration(2000);
    }

    private void addLoadingText() {
        float scale = (float) screenSize.x / REFERENCE_SCREEN_RESOLUTION.x;
        FrameLayout.LayoutParams loadingTextParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingTextParams.width = (int)(LOADING_TEXT_SIZE.x * scale);
        loadingTextParams.height = (int)(LOADING_TEXT_SIZE.y * scale);
        loadingTextParams.rightMargin = (int)(LOADING_TEXT_POS.x * scale);
        loadingTextParams.bottomMargin = (int)(LOADING_TEXT_POS.y * scale);
        loadingTextParams.gravity = Gravity.END | Gravity.BOTTOM;

        loadingText = new TextView(this);
        Typeface typeface = Typeface.createFromAsset(getAssets(),  "fonts/speedy.ttf");
        loadingText.setTypeface(typeface);
        loadingText.setTextColor(ContextCompat.getColor(this, R.color.white));
        loadingText.setText("Loading...");
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(LOADING_TEXT_FONT_SIZE * scale));
        loadingText.setShadowLayer(2,0,1, ContextCompat.getColor(this, R.color.black));
        addContentView(loadingText, loadingTextParams);

        loadingText.setAlpha(0F);
        loadingText.animate().alpha(1).setDuration(2000);
    }

    /**
     * Both the fade-in and the delay last FADING_DURATION, so the fade-out starts as the fade-in
     * ends: about two seconds before the loading widgets appear.
     */
    private void fadeInCompanyLogo() {
        if (companyLogo == null) {
            return;
        }

        companyLogo.setAlpha(0F);
        companyLogo.animate().alpha(1).setDuration(FADING_DURATION);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                fadeOutCompanyLogo();
            }
        }, FADING_DURATION);
    }

    /**
     * Loads the splash into the black background view and fades it in from transparent.
     */
    private void showBackground() {
        Glide.with(this).load(R.drawable.splash).into(background);
        background.setAlpha(0F);
        background.animate().alpha(1).setDuration(FADING_DURATION);
    }

    /**
     * Always returns landscape orientation, with x as the longer side: 1080x1920 becomes
     * 1920x1080. On API 17+ the size comes from getRealSize; if that throws NoSuchMethodError,
     * realSize stays at 0x0.
     */
    private Point getRealScreenSize(){
        Point realSize = new Point();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            try{
                Display display = getWindowManager().getDefaultDisplay();
                display.getRealSize(realSize);
            }catch (NoSuchMethodError ignored){
            }
        }else{
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = getWindowManager().getDefaultDisplay();
            display.getMetrics(metrics);

            realSize.x = metrics.widthPixels;
            realSize.y = metrics.heightPixels;
        }

        Point result = new Point();
        result.x = Math.max(realSize.x, realSize.y);
        result.y = Math.min(realSize.x, realSize.y);

        return result;
    }

    /**
     * Returns whole MiB available on external storage, rounded down: 4096-byte blocks × 262,400
     * available blocks gives 1025.
     */
    public static long getAvailableDiskSpace()
    {
        StatFs externalStatFs = new StatFs(Environment.getExternalStorageDirectory().getPath());

        long availableBytes;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            availableBytes = externalStatFs.getBlockSizeLong() * externalStatFs.getAvailableBlocksLong();
        }
        else {
            // Casting to long before multiplying keeps large volumes from overflowing int.
            availableBytes = (long) externalStatFs.getBlockSize() * (long) externalStatFs.getAvailableBlocks();
        }
        return availableBytes / MEGA_BYTE;
    }
}
