/*
 * Stores the user's tuning choices in a private SharedPreferences file: a saved position, a
 * favourite flag and a favourite position. One lazily created instance, reached through get(),
 * reads through prefs and writes through a single shared editor.
 */
package com.lanrenex.util

import android.content.Context
import android.content.SharedPreferences
import com.lanrenex.App

class TuningPrefs private constructor() {

    private
    val prefs: SharedPreferences =
        App.get().applicationContext.getSharedPreferences(
            PREF_NAME,
            Context.MODE_PRIVATE
        )
    private
    /**
     * Every setter uses this same editor and commits at once, so each value is written
     * synchronously before the setter returns.
     */
    val editor: SharedPreferences.Editor = prefs.edit()

    fun haveFavoriteTuning(): Boolean {
        return prefs.getBoolean(KEY_FAVORITE_TUNING, false)
    }

    fun setFavoriteTuning(value: Boolean) {
        editor.putBoolean(KEY_FAVORITE_TUNING, value)
        editor.commit()
    }

    fun getFavoritePosition(): Int {
        // Both positions default to 1 when they were never saved.
        return prefs.getInt(KEY_FAVORITE_TUNING_POSITION, 1)
    }

    fun setFavoritePosition(value: Int) {
        editor.putInt(KEY_FAVORITE_TUNING_POSITION, value)
        editor.commit()
    }

    fun getSavedPosition(): Int {
        return prefs.getInt(KEY_SAVED_TUNING_POSITION, 1)
    }

    fun savePosition(value: Int) {
        editor.putInt(KEY_SAVED_TUNING_POSITION, value)
        editor.commit()
    }

    companion object {

        private const val PREF_NAME = "user_tuning_prefs"
        const val KEY_SAVED_TUNING_POSITION = "saved_tuning_position"
        const val KEY_FAVORITE_TUNING = "favorite_tuning"
        const val KEY_FAVORITE_TUNING_POSITION = "favorite_tuning_position"

        private var sUniqueInstance: TuningPrefs? = null

        @JvmStatic
        fun get(): TuningPrefs {
            // The unsynchronized check skips the lock once the instance exists; initialize()
            // checks again under the class lock so only one instance is made.
            if (sUniqueInstance == null) {
                initialize()
            }
            return sUniqueInstance!!
        }

        @JvmStatic
        fun initialize() {
            synchronized(TuningPrefs::class.java) {
                if (sUniqueInstance == null) {
                    sUniqueInstance = TuningPrefs()
                }
            }
        }
    }
}
