/*
 * Holds app-wide preferences as one lazily loaded object that Gson stores as JSON in data.json
 * under the app's private persistenttuner directory. The persistent getter returns the cached
 * object if there is one. Otherwise it reads the file, and if that fails it creates defaults,
 * initializes UserSettings and writes them out. save writes the cached object back.
 * getCurrentLanguageCode reads the file directly to map the stored language index to a language
 * code.
 */
package com.lanrenex.logic

import android.content.Context
import com.lanrenex.App
import com.lanrenex.R
import com.lanrenex.settings.UserSettings
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException

class Persistent {
    /**
     * Each var is a Gson field, so a field missing from an older file keeps the default set here.
     */
    var isPro = false
    var firstStart: Boolean = true
    var defaultAutoTuning: Boolean = false
    var defaultAdditions: Boolean = false
    var language: Int = 0
    var notationSystem: Int = 0
    var openFromNotification: Boolean = false

    fun save() {
        if (instance == null) {
            throw RuntimeException("instance of the Persistent data not created")
        }
        // Writes the companion's cached instance, which is why one must exist first. IOExceptions
        // are swallowed, so a failed save gives no sign.
        val dir = App.get().applicationContext.getDir(PERSISTENT_PATH, Context.MODE_PRIVATE)

        if (!dir.exists()) {
            dir.mkdirs()
        }
        val persistentFile = File(dir, PERSISTENT_FILE)
        try {
            persistentFile.delete() // delete old data file

            val gson = GsonBuilder()

            val writer = FileWriter(persistentFile)
            writer.use {
                gson.create().toJson(instance, writer)
            }

        } catch (e: IOException) {
            //ignore
        }
    }

    companion object {
        private const val PERSISTENT_PATH = "persistenttuner"
        private const val PERSISTENT_FILE = "data.json"

        private var instance: Persistent? = null

        @JvmStatic
        val persistent: Persistent get() {
            if (instance != null) {
                return instance!!
            }

            val dir = App.get().applicationContext.getDir(PERSISTENT_PATH, Context.MODE_PRIVATE)

            if (dir.exists()) {
                val persistentFile = File(dir, PERSISTENT_FILE)
                if (persistentFile.exists()) {
                    try {
                        val gson = GsonBuilder()
                        val reader = FileReader(persistentFile)
                        instance = reader.use { gson.create().fromJson(reader, Persistent::class.java) }
                        // Gson returns null for an empty file. A fresh default object is then
                        // saved without calling UserSettings.initialize.
                        if (instance == null) {
                            instance = Persistent()
                            instance!!.save()
                        }
                        return instance!!
                    } catch (e: IOException) {
                        //ignore
                    } catch (e: JsonParseException) {
                        // A file cut short by an interrupted save is read as none.
                    }
                }
            }

            // Reached when there is no file or it could not be read or parsed. Defaults replace
            // it, and UserSettings.initialize runs before they are written.
            instance = Persistent()
            UserSettings.initialize()
            instance!!.save()
            return instance!!
        }

        @JvmStatic
        fun getCurrentLanguageCode(context: Context): String {
            val dir = context.getDir(PERSISTENT_PATH, Context.MODE_PRIVATE)
            val languageCodes = context.resources.getStringArray(R.array.languagesCodes)
            if (dir.exists()) {
                val persistentFile = File(dir, PERSISTENT_FILE)
                if (persistentFile.exists()) {
                    try {
                        // Reads the file on every call and does not use the cache. The stored
                        // language value indexes R.array.languagesCodes, and a missing or
                        // malformed file falls back to entry 0.
                        return languageCodes.get(FileReader(persistentFile).use { Gson().fromJson(it, Persistent::class.java) }.language)
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    } catch (e: JsonParseException) {
                        e.printStackTrace()
                    }
                }
            }
            return languageCodes.get(0)
        }
    }
}
