/*
 * Stand-in for the IronSource ad SDK (an ad service is not rebuilt here). Once initialised with an
 * app key it serves a test ad at once, so every listener path runs: a rewarded video shows opened,
 * started, ended, rewarded and closed; a loaded interstitial is ready and shows opened, succeeded
 * and closed. A load without an app key fails, and a show with nothing ready fails. Each call is
 * logged under the tag "StandIn".
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSource {
    private static String appKey;
    private static RewardedVideoListener rewardedVideoListener;
    private static InterstitialListener interstitialListener;
    private static boolean interstitialReady;

    private static void log(String call) {
        Log.i("StandIn", "IronSource." + call);
    }

    public static void init(Activity activity, String key) {
        log("init(" + key + ")");
        appKey = key;
        interstitialReady = false;
    }

    public static void shouldTrackNetworkState(Context context, boolean track) {
        log("shouldTrackNetworkState(" + track + ")");
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
        listener.onRewardedVideoAvailabilityChanged(isRewardedVideoAvailable());
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static boolean isRewardedVideoAvailable() {
        return appKey != null && !appKey.isEmpty();
    }

    public static void showRewardedVideo() {
        log("showRewardedVideo()");
        if (!isRewardedVideoAvailable()) {
            rewardedVideoListener.onRewardedVideoAdShowFailed(new IronSourceError(509, "No ads to show"));
            return;
        }
        rewardedVideoListener.onRewardedVideoAdOpened();
        rewardedVideoListener.onRewardedVideoAdStarted();
        rewardedVideoListener.onRewardedVideoAdEnded();
        rewardedVideoListener.onRewardedVideoAdRewarded(new Placement("DefaultRewardedVideo", "Virtual Item", 1));
        rewardedVideoListener.onRewardedVideoAdClosed();
    }

    public static void loadInterstitial() {
        log("loadInterstitial()");
        if (!isRewardedVideoAvailable()) {
            interstitialListener.onInterstitialAdLoadFailed(new IronSourceError(510, "No app key"));
            return;
        }
        interstitialReady = true;
        interstitialListener.onInterstitialAdReady();
    }

    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    public static void showInterstitial() {
        log("showInterstitial()");
        if (!interstitialReady) {
            interstitialListener.onInterstitialAdShowFailed(new IronSourceError(509, "No ads to show"));
            return;
        }
        interstitialReady = false;
        interstitialListener.onInterstitialAdOpened();
        interstitialListener.onInterstitialAdShowSucceeded();
        interstitialListener.onInterstitialAdClosed();
    }

    public static void onPause(Activity activity) {
        log("onPause()");
    }

    public static void onResume(Activity activity) {
        log("onResume()");
    }
}
