// Stand-in for the ad SDK (no network, no real ad): an interstitial. A load answers later on the
// main thread with a stand-in ad; showing it only logs.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class InterstitialAd {
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new InterstitialAd()));
    }

    public void show(Activity activity) {
        // Only logs, where the real ad covers the screen.
        Log.i("InterstitialAd", "shown over " + activity.getClass().getSimpleName());
    }
}
