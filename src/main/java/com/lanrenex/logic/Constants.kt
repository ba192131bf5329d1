/*
 * Loads the tuning catalogue and the note-frequency table from app assets and keeps them in
 * process-wide properties. initializeLocalization must run first: it picks a locale-specific
 * tunings asset if one exists, parses it through the custom Gson adapter and fills both
 * properties. After that, getMaxFreq and getMinFreq scan the frequency table for its bounds. The
 * adapter converts between the JSON object layout and Tuning in both directions.
 */
package com.lanrenex.logic

import android.content.Context
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.io.IOException
import java.io.InputStreamReader
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.HashMap

object Constants {
    /**
     * Null until initializeLocalization runs; it then maps each key in frequencies.json to a
     * Double.
     */
    @JvmStatic
    var notedFrequencies: Map<String, Double>? = null
    /**
     * Reading this before initializeLocalization throws UninitializedPropertyAccessException.
     */
    lateinit var tunings: Array<Tuning>

    @JvmStatic
    @Throws(IOException::class)
    fun initializeLocalization(context: Context, locale: String) {
        val gson = GsonBuilder()
            .registerTypeAdapter(Tuning::class.java, TuningDeSerializer())
            .create()

        // Lists only the top level of the assets folder. The first entry whose name contains both
        // "tunings" and "-" plus the locale wins, so locale "de" matches a name like
        // tunings-de.json; otherwise tunings.json is used.
        val assetsList = context.assets.list("")
        var jsonPath: String? = null
        for (path in assetsList!!) {
            if (path.contains("tunings") && path.contains("-" + locale)) {
                jsonPath = path
                break
            }
        }
        if (jsonPath == null || jsonPath.isEmpty()) {
            jsonPath = "tunings.json"
        }
        // notedFrequencies is assigned before the tunings asset is read, so a failure there leaves
        // the new frequencies in place while tunings keeps its earlier state.
        notedFrequencies = InputStreamReader(context.assets.open("frequencies.json")).use { gson.fromJson(it, HashMap<String, Double>().javaClass) }
        tunings = InputStreamReader(context.assets.open(jsonPath)).use { gson.fromJson(it, Array<Tuning>::class.java) }!!
    }

    private class TuningDeSerializer : JsonDeserializer<Tuning>, JsonSerializer<Tuning> {
        @Throws(JsonParseException::class)
        override fun deserialize(je: JsonElement, type: Type, jdc: JsonDeserializationContext): Tuning {
            val jo = je.asJsonObject
            // name, tuning, instruments and the three frequency arrays are required, and a missing
            // key makes the read throw. remark may be absent or JSON null, and then it stays null.
            val name = jo["name"].asString
            val tuning = jo["tuning"].asString
            val instruments = jo["instruments"].asString
            val remarkElement = jo["remark"]
            var remark: String? = null
            if (remarkElement != null && !remarkElement.isJsonNull) {
                remark = remarkElement.asString
            }

            val frequencies = jo["frequencies"].asJsonArray
            val notes: MutableList<String> = ArrayList()
            // Array elements keep their file order, and each is read as a string.
            for (i in 0..<frequencies.size()) {
                notes.add(frequencies[i].asString)
            }
            val freqLowArray = jo["lowFrequencies"].asJsonArray
            val lowFreq: MutableList<String> = ArrayList()
            for (i in 0..<freqLowArray.size()) {
                lowFreq.add(freqLowArray[i].asString)
            }
            val freqHighArray = jo["highFrequencies"].asJsonArray
            val highFreq: MutableList<String> = ArrayList()
            for (i in 0..<freqHighArray.size()) {
                highFreq.add(freqHighArray[i].asString)
            }
            return Tuning(name, tuning, notes, lowFreq, highFreq, instruments, remark)
        }

        override fun serialize(tuning: Tuning, type: Type, jsc: JsonSerializationContext): JsonElement {
            val jo = JsonObject()
            jo.addProperty("name", tuning.name)
            jo.addProperty("tuning", tuning.tuning)
            val instruments = tuning.instruments
            val len = instruments.size
            var iStr = ""
            // Joins the entries with commas: entries "a" and "b" give "a,b,", and the cut below
            // turns that into "a,b".
            for (i in 0..<len) {
                iStr += instruments[i] + ","
            }
            iStr = iStr.substring(0, iStr.length - 1) // delete last ,
            jo.addProperty("instruments", iStr)
            jo.addProperty("remark", tuning.remark)

            val array = JsonArray()
            for (s in tuning.frequencies) {
                array.add(JsonPrimitive(s))
            }
            jo.add("frequencies", array)

            val freqLowArray = JsonArray()
            for (s in tuning.lowFrequencies) {
                freqLowArray.add(JsonPrimitive(s))
            }
            jo.add("lowFrequencies", freqLowArray)
            val freqHighArray = JsonArray()
            for (s in tuning.highFrequencies) {
                freqHighArray.add(JsonPrimitive(s))
            }
            jo.add("highFrequencies", freqHighArray)

            return jo
        }
    }

    @JvmStatic
    fun getMaxFreq(): Float {
        // Starts at 0.0, so an empty table yields 0. Calling this before the table is loaded makes
        // the !! throw.
        var max = 0.0
        for (freq in notedFrequencies!!.values) {
            if (freq > max) {
                max = freq
            }
        }
        return max.toFloat()
    }

    @JvmStatic
    fun getMinFreq(): Float {
        // Starts at Double.MAX_VALUE, which converts to Float infinity when the table is empty.
        var min = Double.MAX_VALUE
        for (freq in notedFrequencies!!.values) {
            if (freq < min) {
                min = freq
            }
        }
        return min.toFloat()
    }
}
