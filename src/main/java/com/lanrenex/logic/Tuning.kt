/*
 * Holds one named tuning: the note name of each string with a low and a high bound note, each
 * converted at construction into a frequency looked up in Constants.notedFrequencies. The init
 * block copies the three name lists, builds the matching f, fLow and fHigh lists index by index,
 * and splits the instrument string. When the app's memory reports left hand mode, it reverses all
 * six lists together so the indices stay aligned. hasFrequency then maps a measured frequency to a
 * string index, and the notation getters return the names either as given or in solmization,
 * depending on the user's notation setting.
 */
package com.lanrenex.logic

import android.text.TextUtils
import com.lanrenex.App
import com.lanrenex.settings.UserSettings

/**
 * A helper class for tuning types. It maps the note names of a
 * tuning into a linear list of frequencies, together with the
 * lower and upper frequency bound of every string. In left hand
 * mode all of these lists are reversed.
 */
class Tuning(
        val name: String,
        val tuning: String,
        frequencies: MutableList<String>,
        lowFrequencies: MutableList<String>,
        highFrequencies: MutableList<String>,
        instruments: String,
        val remark: String?) {
    val frequencies: MutableList<String> = mutableListOf()
    val lowFrequencies: MutableList<String> = mutableListOf()
    val highFrequencies: MutableList<String> = mutableListOf()
    /**
     * Frequency for each entry of frequencies at the same index; an entry is null when its note
     * name is missing from Constants.notedFrequencies or that map is null.
     */
    var f: MutableList<Double?> = mutableListOf()
    var fLow: MutableList<Double?> = mutableListOf()
    var fHigh: MutableList<Double?> = mutableListOf()
    /**
     * Read once at construction, so changing the memory setting later does not re-order an
     * existing Tuning.
     */
    var isLeftHandMode: Boolean

    val instruments: Array<String>

    /**
     * Returns the index of the first string whose inclusive range fLow..fHigh contains f, or -1 if
     * none does. Indices follow the possibly reversed order, so with [E2, A2, D3] in left hand
     * mode index 0 is D3. Every bound must have resolved to a frequency, as a null bound makes the
     * !! throw.
     */
    fun hasFrequency(f: Float): Int {
        for (i in this.f.indices) {
            if (f >= this.fLow[i]!!.toFloat() && f <= this.fHigh[i]!!.toFloat()) {
                return i
            }
        }
        return -1
    }

    override fun toString(): String {
        return name
    }

    /**
     * Compares the name, tuning, instruments and all six lists; remark and isLeftHandMode are not
     * compared directly, though the list order already differs between hand modes.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as Tuning

        if (f != other.f) return false
        if (fLow != other.fLow) return false
        if (fHigh != other.fHigh) return false
        if (frequencies != other.frequencies) return false
        if (highFrequencies != other.highFrequencies) return false
        if (lowFrequencies != other.lowFrequencies) return false
        if (!instruments.contentEquals(other.instruments)) return false
        if (name != other.name) return false
        if (tuning != other.tuning) return false

        return true
    }
    /**
     * Evaluated on every read, so a change of the notation setting shows without rebuilding the
     * tuning; the value 1 selects solmization.
     */
    val notationFrequencies: List<String>
        get() = if (UserSettings.get().notationSystem == 1) changeToSolmization(frequencies) else frequencies
    val notationLowFrequencies: List<String>
        get() = if (UserSettings.get().notationSystem == 1) changeToSolmization(lowFrequencies) else lowFrequencies
    val notationHighFrequencies: List<String>
        get() = if (UserSettings.get().notationSystem == 1) changeToSolmization(highFrequencies) else highFrequencies

    /**
     * Maps each note name by its leading letter and optional sharp to a solmization syllable and
     * drops the octave, so "C#3" becomes "Dó#" and "A2" becomes "Lá"; empty strings stay as empty
     * entries.
     */
    private fun changeToSolmization(list: List<String>): List<String> {
        val solmization: MutableList<String> = ArrayList()
        for (item in list) {
            if (item.isEmpty()) {
                solmization.add(item)
                continue
            }
            // Sharp forms are tested before the plain letter because startsWith("A") also matches
            // "A#2".
            if (item.startsWith("A#")) {
                solmization.add("Lá#")
                continue
            }
            if (item.startsWith("A")) {
                solmization.add("Lá")
                continue
            }
            if (item.startsWith("B")) {
                solmization.add("Si")
                continue
            }
            if (item.startsWith("D#")) {
                solmization.add("Ré#")
                continue
            }
            if (item.startsWith("D")) {
                solmization.add("Ré")
                continue
            }
            if (item.startsWith("C#")) {
                solmization.add("Dó#")
                continue
            }
            if (item.startsWith("C")) {
                solmization.add("Dó")
                continue
            }
            if (item.startsWith("E#")) {
                solmization.add("Mi#")
                continue
            }
            if (item.startsWith("E")) {
                solmization.add("Mi")
                continue
            }
            if (item.startsWith("F#")) {
                solmization.add("Fá#")
                continue
            }
            if (item.startsWith("G#")) {
                solmization.add("Sol#")
                continue
            }
            if (item.startsWith("G")) {
                solmization.add("Sol")
                continue
            }
            // F is tested last, after F#, and adds Fá only when the second character is a digit;
            // an F name failing that check adds no entry, so the result can be shorter than the
            // input.
            if (item.startsWith("F")) {
                val string = item.substring(1, 2)
                if (TextUtils.isDigitsOnly(string)) solmization.add("Fá")
            }
        }
        return solmization
    }

    init {
        this.frequencies.addAll(frequencies)
        this.lowFrequencies.addAll(lowFrequencies)
        this.highFrequencies.addAll(highFrequencies)
        isLeftHandMode = App.get().memory.isLeftHandMode
        val length = this.frequencies.size
        // The low and high lists are read with the same index, so each must be at least as long as
        // frequencies.
        for (i in 0 until length) {
            f.add(Constants.notedFrequencies?.get(this.frequencies[i]))
            fLow.add(Constants.notedFrequencies?.get(this.lowFrequencies[i]))
            fHigh.add(Constants.notedFrequencies?.get(this.highFrequencies[i]))
        }
        // A comma separated string such as "guitar,bass" yields two entries; surrounding spaces
        // are not trimmed.
        this.instruments = instruments.split(",").toTypedArray()
        // All six lists are reversed together so each index still pairs a note with its own
        // bounds.
        if (isLeftHandMode) {
            this.frequencies.reverse()
            this.lowFrequencies.reverse()
            this.highFrequencies.reverse()
            f.reverse()
            fLow.reverse()
            fHigh.reverse()
        }
    }
}
