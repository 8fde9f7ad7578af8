package zalneria.mfsp.whtsdpmaker;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.Date;

import x1.f_2;
import x1.m_2;

/**
 * Shows an app-open ad each time the process comes to the foreground. The host activity is
 * whichever one was last started or resumed.
 */
public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    private static String adUnitId = "abc";
    private z1.a_2 appOpenAd = null;
    private z1.a_2.a_3 loadCallback;
    private final MyApplication application;
    private Activity currentActivity;
    private long loadTime = 0;
    /**
     * Static and shared by all instances. It becomes true when the ad reports it is showing and
     * false when it is dismissed, which stops a second ad from showing over the first.
     */
    public static boolean showingAd;

    public AppOpenManager(MyApplication myApplication) {
        this.application = myApplication;
        // Overwrites the static unit id, so the most recently constructed manager decides it for
        // every instance.
        adUnitId = myApplication.getString(R.string.app_open_id_adm);
        myApplication.registerActivityLifecycleCallbacks(this);
        // Registers with the process lifecycle so that ON_START reaches onStart through the
        // generated adapter.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    private f_2 createAdRequest() {
        return new f_2.a_2().c();
    }

    private boolean wasLoadedWithin(long hours) {
        // Compares elapsed milliseconds. For example, hours = 4 gives 4 × 3,600,000 = 14,400,000
        // ms.
        return new Date().getTime() - this.loadTime < hours * 3600000;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        showAdIfAvailable();
        Log.d("AppOpenManager", "onStart");
    }

    public void loadAd() {
        // A cached ad that has not expired is kept, so repeated calls do not start duplicate
        // loads.
        if (isAdAvailable()) {
            return;
        }
        loadCallback = new z1.a_2.a_3() {
            @Override
            public void a(m_2 loadAdError) {
                super.a(loadAdError);
                Log.d("AppOpenManager", "failed to load");
            }

            @Override
            public void b(z1.a_2 ad) {
                super.b(ad);
                appOpenAd = ad;
                // isAdAvailable measures the ad's age from this timestamp.
                loadTime = new Date().getTime();
            }
        };
        z1.a_2.b(this.application, adUnitId, createAdRequest(), 1, loadCallback);
    }

    public boolean isAdAvailable() {
        // An ad loaded 4 hours or more ago counts as unavailable, and a new load is started the
        // next time one is needed.
        return appOpenAd != null && wasLoadedWithin(4L);
    }

    public void showAdIfAvailable() {
        // A show that cannot happen still triggers a load, so an ad is ready for the next
        // foreground.
        if (showingAd || !isAdAvailable()) {
            Log.d("AppOpenManager", "Can not show ad.");
            loadAd();
            return;
        }
        Log.d("AppOpenManager", "Will show ad.");
        x1.l_2 contentCallback = new x1.l_2() {
            @Override
            public void b() {
                // After dismissal the used ad is dropped and the next one is preloaded at once.
                appOpenAd = null;
                showingAd = false;
                loadAd();
            }

            @Override
            public void c(x1.a_2 adError) {
            }

            @Override
            public void e() {
                showingAd = true;
            }
        };
        appOpenAd.c(contentCallback);
        appOpenAd.d(currentActivity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared when any activity is destroyed. The next start or resume sets it again.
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
