/*
 * Applies the language from user settings to a context: that language becomes the JVM default
 * locale, and a new context is returned whose resources resolve in it. getLocale reads back the
 * first configured locale.
 */
package com.lanrenex

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import com.lanrenex.settings.UserSettings
import java.util.Locale

object LocaleManager {

    @JvmStatic
    fun setLocale(c: Context): Context {
        return updateResources(c, language)
    }

    private val language: String
        get() = UserSettings.get().language

    private fun updateResources(c: Context, language: String): Context {
        val locale = Locale(language)
        Locale.setDefault(locale)

        val res = c.resources
        val config = Configuration(res.configuration)
        config.setLocale(locale)

        // Only the returned context sees the new locale; c and its resources keep their old
        // configuration.
        return c.createConfigurationContext(config)
    }

    @JvmStatic
    fun getLocale(res: Resources): Locale {
        val config = res.configuration
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) config.locales.get(0) else config.locale
    }
}
