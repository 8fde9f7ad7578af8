/*
 * Shows an app-open ad whenever the app process comes to the foreground. The constructor registers
 * the instance for activity callbacks and as a process lifecycle observer. The activity callbacks
 * keep currentActivity pointing at the latest started or resumed activity, and clear it on any
 * destroy. The observer's ON_START calls showAdIfAvailable, which shows a fresh cached ad when
 * none is on screen and otherwise starts a load. Dismissing a shown ad clears the cache and loads
 * the next one, and the static showingAd flag is shared by all instances.
 */
package zalneria.mfsp.whtsdpmaker;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    /**
     * The constructor replaces this with the app-open unit id string resource, before any load
     * uses it.
     */
    private static String adUnitId = "abc";
    private AppOpenAd appOpenAd = null;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private final MyApplication application;
    private Activity currentActivity;
    private long loadTime = 0;
    public static boolean showingAd;

    public AppOpenManager(MyApplication myApplication) {
        this.application = myApplication;
        adUnitId = myApplication.getString(R.string.app_open_id_adm);
        myApplication.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    private AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Compares the milliseconds elapsed since loadTime with the limit in hours converted to
     * milliseconds. For 4 hours the limit is 14,400,000 ms, so an ad loaded 4 hours and 1 ms ago
     * counts as stale.
     */
    private boolean wasLoadedWithin(long hours) {
        return new Date().getTime() - this.loadTime < hours * 3600000;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        showAdIfAvailable();
        Log.d("AppOpenManager", "onStart");
    }

    /**
     * Skips loading while a fresh ad is cached. On success the callback stores the ad and stamps
     * loadTime. On failure it only logs, so the cache stays empty until the next call.
     */
    public void loadAd() {
        if (isAdAvailable()) {
            return;
        }
        loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                Log.d("AppOpenManager", "failed to load");
            }

            @Override
            public void onAdLoaded(AppOpenAd ad) {
                super.onAdLoaded(ad);
                appOpenAd = ad;
                loadTime = new Date().getTime();
            }
        };
        AppOpenAd.load(this.application, adUnitId, createAdRequest(), AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
    }

    public boolean isAdAvailable() {
        return appOpenAd != null && wasLoadedWithin(4L);
    }

    /**
     * If an ad is already showing, or the cached ad is stale or missing, this call starts a load
     * instead of showing. Otherwise the ad is shown on currentActivity, with a callback that
     * resets state when the ad is dismissed.
     */
    public void showAdIfAvailable() {
        if (showingAd || !isAdAvailable()) {
            Log.d("AppOpenManager", "Can not show ad.");
            loadAd();
            return;
        }
        Log.d("AppOpenManager", "Will show ad.");
        FullScreenContentCallback contentCallback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                appOpenAd = null;
                showingAd = false;
                loadAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
            }

            @Override
            public void onAdShowedFullScreenContent() {
                showingAd = true;
            }
        };
        appOpenAd.setFullScreenContentCallback(contentCallback);
        appOpenAd.show(currentActivity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        currentActivity = null;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }
}
