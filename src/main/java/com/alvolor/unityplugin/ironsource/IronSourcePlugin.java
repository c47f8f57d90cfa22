package com.alvolor.unityplugin.ironsource;

import android.app.Activity;
import android.util.Log;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.unity3d.player.UnityPlayer;

/**
 * Static bridge called from Unity. Ad events go to the Unity object "AdPlugin" through
 * UnitySendMessage, always with an empty payload, so Unity learns only which event fired.
 */
public class IronSourcePlugin
{
	private static final String TAG = "IronSourcePlugin";
    /**
     * Set while an interstitial load is pending or a loaded ad has not opened yet, so
     * PreloadInterstitial sends at most one load at a time. It is cleared only on load failure or
     * ad open, not on ready.
     */
    private static boolean isCallLoadInterstitial = false;
    /**
     * Uses UnityPlayer.currentActivity, so it must run once the Unity activity exists. Listeners
     * are set after init, and each call replaces the previous ones.
     */
    public static void initIronSource(final String appKey)
    {
        Activity currentActivity = UnityPlayer.currentActivity;
        IronSource.init(currentActivity, appKey);
        IronSource.shouldTrackNetworkState(currentActivity, true);

        //Rewarded video register listeners
        IronSource.setRewardedVideoListener(new RewardedVideoListener() {
            /**
             * Invoked when the RewardedVideo ad view has opened.
             */            
            @Override
            public void onRewardedVideoAdOpened() {
                Log.d(TAG, "onRewardedVideoAdOpened");
            }

            /**
             * Invoked when the RewardedVideo ad view is about to be closed.
             */            
            @Override
            public void onRewardedVideoAdClosed() {
                Log.d(TAG, "onRewardedVideoAdClosed");
                // Sent on every close, whether or not the user was rewarded. Unity must not treat
                // it as completion.
                UnityPlayer.UnitySendMessage("AdPlugin",  "OnWatchAdClosed",             "");
            }

            /**
             * Invoked when there is a change in the ad availability status.
             * 
             * @param available - true when rewarded videos are available, false otherwise.
             */
            @Override
            public void onRewardedVideoAvailabilityChanged(boolean available) {
                Log.d(TAG, "onRewardedVideoAvailabilityChanged " + available);
            }

            /**
             * Invoked when the video ad starts playing.
             */            
            @Override
            public void onRewardedVideoAdStarted() {
                Log.d(TAG, "onRewardedVideoAdStarted");
            }

            /**
             * Invoked when the video ad finishes playing.
             */            
            @Override
            public void onRewardedVideoAdEnded() {
                Log.d(TAG, "onRewardedVideoAdEnded");
            }

            /**
             * Invoked when the user completed the video and should be rewarded. 
             * 
             * @param placement - the Placement the user completed a video from.
             */
            @Override
            public void onRewardedVideoAdRewarded(Placement placement) {
                Log.d(TAG, "onRewardedVideoAdRewarded " + placement);
                // This is the only callback that reports completion. The placement is logged but
                // not passed to Unity.
                UnityPlayer.UnitySendMessage("AdPlugin", "OnWatchAdFinished", "");
            }

            /** The Rewarded Video ad view has failed to show.
             *  @param error - An object which represents the reason of showRewardedVideo failure.
             */            
            @Override
            public void onRewardedVideoAdShowFailed(IronSourceError error) {
                Log.d(TAG, "onRewardedVideoAdShowFailed " + error);
                UnityPlayer.UnitySendMessage("AdPlugin", "OnWatchAdFailed", "");
            }

            @Override
            public void onRewardedVideoAdClicked(Placement placement) {
                Log.d(TAG, "onRewardedVideoAdClicked " + placement);
            }

        });

        IronSource.setInterstitialListener(new InterstitialListener() {
            /**
             * Invoked when Interstitial Ad is ready to be shown after load function was called.
             */
            @Override
            public void onInterstitialAdReady() {
                Log.d(TAG, "Interstitial Ready");
            }
            
            /**
             * invoked when there is no Interstitial Ad available after calling load function.
             */
            @Override
            public void onInterstitialAdLoadFailed(IronSourceError error) {
                Log.e(TAG, "onInterstitialAdLoadFailed: " + error.toString());
                // Clearing the flag lets a later PreloadInterstitial retry the load.
                isCallLoadInterstitial = false;
            }
            
            /**
             * Invoked when the Interstitial Ad Unit has opened.
             */
            @Override
            public void onInterstitialAdOpened() {
                Log.d(TAG, "onInterstitialAdOpened");
                // Opening uses up the loaded ad, so clear the flag to allow preloading the next
                // one.
                isCallLoadInterstitial = false;
            }
            
            /*
             * Invoked when the ad is closed and the user is about to return to the application.
             */
            @Override
            public void onInterstitialAdClosed() {
                Log.d(TAG, "onInterstitialAdClosed");
                UnityPlayer.UnitySendMessage("AdPlugin", "OnInterstitialClosed", "");
            }
            
            /**
             * Invoked when the ad is shown.
             */
            @Override
            public void onInterstitialAdShowSucceeded() {
                UnityPlayer.UnitySendMessage("AdPlugin", "OnInterstitialShowed", "");
            }

            @Override
            public void onInterstitialAdShowFailed(IronSourceError error) {
                Log.d(TAG, "onInterstitialAdShowFailed " + error);
                // A failed show ends the loaded ad too, so a later PreloadInterstitial loads again.
                isCallLoadInterstitial = false;
                UnityPlayer.UnitySendMessage("AdPlugin", "OnInterstitialFailed", "");
            }
            
            /*
             * Invoked when end user clicked on the interstitial ad
             */
            @Override
            public void onInterstitialAdClicked() {
            }
            
        });
    }

	/**
	 * Reports rewarded video availability only; interstitials are checked in ShowInterstitial.
	 */
	public static boolean isAdAvailable()
	{
        return IronSource.isRewardedVideoAvailable();
	}

	public static void watchAd(){
        IronSource.showRewardedVideo();
	}

    /**
     * Does nothing while a load is pending or a loaded ad is still waiting to be shown.
     */
    public static void PreloadInterstitial(){
        if (isCallLoadInterstitial == false){
            isCallLoadInterstitial = true;

            IronSource.loadInterstitial();
            Log.d(TAG, "PreloadInterstitial ");
        }
    }

    public static void ShowInterstitial(){
        // When no interstitial is ready, nothing is shown and no message is sent to Unity.
        if (IronSource.isInterstitialReady()){
            IronSource.showInterstitial();
            Log.d(TAG, "ShowInterstitial ");
        }
    }



    /**
     * The host activity must forward its pause and resume to the SDK.
     */
    public static  void onActivityPause(Activity activity) {
        IronSource.onPause(activity);
    }

    public static  void onActivityResume(Activity activity) {
        IronSource.onResume(activity);
    }

}
