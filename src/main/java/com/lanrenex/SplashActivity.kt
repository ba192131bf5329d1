/*
 * Splash screen that decides when to open TunerActivity. It builds the launch intent first, then
 * lets Calificar.check possibly flag the rate dialog through onRateTime. After that it either
 * starts the tuner at once, or loads an interstitial ad and starts the tuner when the ad closes or
 * fails to load. The shared mIntent carries the rate flag to the next screen.
 */
package com.lanrenex

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.lanrenex.logic.Persistent
import com.lanrenex.view.Calificar
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.firebase.crashlytics.FirebaseCrashlytics

class SplashActivity : AppCompatActivity(), Calificar.RateTime {

	private var mInterstitial: InterstitialAd? = null
	private var mIntent: Intent? = null

	private var displayRateDialog = false

	override fun attachBaseContext(newBase: Context) {
		super.attachBaseContext(LocaleManager.setLocale(newBase))
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_splash)

		FirebaseCrashlytics.getInstance().log("Splash Screen onCreate")

		// initIntent must run before Calificar.check, because onRateTime writes into mIntent with
		// !! and would throw if the intent were not built yet.
		initIntent()
		Calificar.check(this)

		val persistent = Persistent.persistent

		// Checked in order: a pending settings change clears its flag and skips the ad, and pro
		// users skip it too. The ad is tried only when no rate dialog is due and it is not the
		// first start.
		when {
			App.get().memory.isSettingsChanged -> {
				App.get().memory.isSettingsChanged = false
				startNextActivity()
			}
			persistent.isPro -> startNextActivity()
			!displayRateDialog && !persistent.firstStart -> initAndShowInterstitial()
			else -> startNextActivity()
		}
	}

	override fun onStart() {
		super.onStart()
		// If the ad has already loaded when the activity starts again, it is shown here;
		// onAdLoaded also shows it as soon as loading ends.
		if (mInterstitial != null && mInterstitial!!.isLoaded) {
			mInterstitial!!.show()
		}
	}

	private fun initAndShowInterstitial() {
		FirebaseCrashlytics.getInstance().log("Splash Screen interstitial initialization")

		mInterstitial = InterstitialAd(this)
		mInterstitial!!.adUnitId = resources.getString(R.string.adMobInterstitialId)
		mInterstitial!!.adListener = object : AdListener() {
			override fun onAdClosed() {
				super.onAdClosed()
				startNextActivity()
			}

			override fun onAdFailedToLoad(loadAdError: LoadAdError) {
				super.onAdFailedToLoad(loadAdError)
				FirebaseCrashlytics.getInstance().log("Splash Screen interstitial: Load failed!")
				startNextActivity()
			}

			override fun onAdLoaded() {
				super.onAdLoaded()
				FirebaseCrashlytics.getInstance().log("Splash Screen interstitial : Load success!")
				mInterstitial!!.show()
			}
		}
		mInterstitial!!.loadAd(adsRequest)
	}

	override fun onBackPressed() {
		// This method is intentionally not forwarding the event to super
	}

	private val adsRequest: AdRequest
		get() = AdRequest.Builder()
				.build()

	private fun initIntent() {
		mIntent = Intent(this, TunerActivity::class.java)
		// Stores the flag as it is now, false unless onRateTime has already run; onRateTime stores
		// it again as true.
		mIntent!!.putExtra(KEY_SHOULD_DISPLAY_RATE_DIALOG, displayRateDialog)
		mIntent!!.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
		FirebaseCrashlytics.getInstance().log("Splash Screen initialize intents!")
	}

	private fun startNextActivity() {
		startActivity(mIntent)
		// finish removes the splash from the back stack, so going back from the tuner does not
		// return here.
		finish()
	}

	companion object {
		const val KEY_SHOULD_DISPLAY_RATE_DIALOG = "KEY_SHOULD_DISPLAY_RATE_DIALOG"
	}

	override fun onRateTime() {
		FirebaseCrashlytics.getInstance().log("Splash Screen : Rate time! true!")
		displayRateDialog = true
		mIntent!!.putExtra(KEY_SHOULD_DISPLAY_RATE_DIALOG, displayRateDialog)
	}
}
