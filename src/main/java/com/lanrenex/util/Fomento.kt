/*
 * Loads and shows a full-screen AdMob interstitial through one shared instance obtained from
 * get(). initInterstitial requests an ad and, on success, keeps it and attaches logging callbacks.
 * showInterstitial shows a kept ad and then drops it, or starts a load when none is ready, so the
 * ad usually appears on a later call. Both methods return at once for pro users, and each step is
 * logged to Crashlytics.
 */
package com.lanrenex.util

import android.app.Activity
import com.lanrenex.R
import com.lanrenex.logic.Persistent
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.crashlytics.FirebaseCrashlytics

class Fomento {

    /**
     * Holds the loaded ad from a successful load until the next show; it is null before loading,
     * after a failed load and after each show.
     */
    private var mInterstitialAd: InterstitialAd? = null

    /**
     * Must run only while mInterstitialAd is non-null; onAdLoaded calls it right after storing the
     * ad, and both callbacks only log.
     */
    private fun setFullScreenCallback() {
        mInterstitialAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                super.onAdFailedToShowFullScreenContent(adError)
                FirebaseCrashlytics.getInstance().log("onAdFailedToShowFullScreenContent")
            }

            override fun onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent()
                FirebaseCrashlytics.getInstance().log("onAdDismissedFullScreenContent")

            }
        }
    }

    fun initInterstitial(activity: Activity) {
        SLog.d("initInterstitial")
        FirebaseCrashlytics.getInstance().log("initInterstitial")
        // Pro users send no ad request, so mInterstitialAd keeps whatever value it already had.
        if (Persistent.persistent.isPro) return
        InterstitialAd.load(
            activity, activity.resources.getString(R.string.adMobInterstitialId),
            AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    super.onAdLoaded(interstitialAd)
                    SLog.d("initAndShowInterstitial : Load success!")
                    mInterstitialAd = interstitialAd
                    FirebaseCrashlytics.getInstance().log("initAndShowInterstitial : Load success!")
                    setFullScreenCallback()
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    super.onAdFailedToLoad(loadAdError)
                    mInterstitialAd = null
                    FirebaseCrashlytics.getInstance().log("Splash Screen interstitial: Load failed!")
                }
            })
    }

    fun showInterstitial(activity: Activity) {
        SLog.d("showInterstitial")
        FirebaseCrashlytics.getInstance().log("showInterstitial")
        if (Persistent.persistent.isPro) return
        // With no ad ready nothing is shown now; the load started below fills mInterstitialAd for
        // a later call.
        if (mInterstitialAd != null) {
            mInterstitialAd!!.show(activity)
            // An ad shows once: the next call loads a new one.
            mInterstitialAd = null
            Persistent.persistent.openFromNotification = false
            Persistent.persistent.save()
        } else {
            initInterstitial(activity)
        }
    }

    companion object {

        private var sUniqueInstance: Fomento? = null

        @JvmStatic
        fun get(): Fomento {
            if (sUniqueInstance == null) {
                sUniqueInstance = Fomento()
            }
            return sUniqueInstance!!
        }
    }
}
