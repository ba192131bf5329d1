/*
 * Counts app launches in SharedPreferences to decide when a rate prompt is due. checkRateTime must
 * run first on each launch to set launchCount, and isRateTime and check then read it.
 * dontShowAgain stops all later counting.
 */
package com.lanrenex.view

import android.content.Context

object Calificar {

    private const val PREF_NAME = "calificar"
    private const val KEY_LAUNCH_THRESHOLD = "KEY_LAUNCH_THRESHOLD"
    private const val KEY_TOTAL_LAUNCH_COUNT = "KEY_TOTAL_LAUNCH_COUNT"
    private const val KEY_DONT_SHOW_AGAIN = "KEY_DONT_SHOW_AGAIN"

    private const val DEFAULT_LAUNCH_THRESHOLD = 5
    private const val NEXT_LAUNCH_THRESHOLD = 15

    var launchCount: Int = 0

    /**
     * Compares with the fixed default of 5, not with the stored threshold.
     */
    @JvmStatic
    val isRateTime: Boolean
        get() = launchCount >= DEFAULT_LAUNCH_THRESHOLD

    @JvmStatic
    fun checkRateTime(context: Context) {
        val preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // After the user opts out, launchCount is left unchanged, which is 0 in a new process.
        if (preferences.getBoolean(KEY_DONT_SHOW_AGAIN, false)) { return }

        val totalLaunchedCount = preferences.getInt(KEY_TOTAL_LAUNCH_COUNT, 0)
        val launchThreshold = preferences.getInt(KEY_LAUNCH_THRESHOLD, DEFAULT_LAUNCH_THRESHOLD)
        var currentLaunchCount = totalLaunchedCount

        currentLaunchCount++

        if (currentLaunchCount < launchThreshold) {
            val editor = preferences.edit()
            editor.putInt(KEY_TOTAL_LAUNCH_COUNT, currentLaunchCount)
            editor.apply()
        }
        launchCount = currentLaunchCount
    }

    interface RateTime {
        fun onRateTime()
    }

    /**
     * Tells the caller when this launch is one at which the rate prompt is due.
     */
    @JvmStatic
    fun check(rateTime: RateTime) {
        if (isRateTime) {
            rateTime.onRateTime()
        }
    }

    @JvmStatic
    fun dontShowAgain(context: Context) {
        val preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putBoolean(KEY_DONT_SHOW_AGAIN, true)
        editor.apply()
    }
}
