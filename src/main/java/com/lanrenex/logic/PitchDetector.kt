package com.lanrenex.logic

import kotlin.math.sqrt

/**
 * Estimates the pitch of a buffer of 16-bit mono samples with the YIN method: the cumulative mean
 * normalised difference, its first dip under a threshold, and a parabola through that dip.
 */
object PitchDetector {
    /** Dips of the normalised difference under this count as a period. */
    private const val THRESHOLD = 0.15
    /** Buffers quieter than this root mean square hold no note. */
    private const val MIN_RMS = 200.0
    /** Returned for silence, noise or no clear pitch; it lies below every tuner threshold. */
    const val NO_PITCH = -1f

    @JvmStatic
    fun detect(samples: ShortArray, length: Int, sampleRate: Int): Float {
        var energy = 0.0
        for (i in 0 until length) {
            energy += samples[i].toDouble() * samples[i]
        }
        if (length < 4 || sqrt(energy / length) < MIN_RMS) {
            return NO_PITCH
        }

        val half = length / 2
        val d = DoubleArray(half)
        for (tau in 1 until half) {
            var sum = 0.0
            for (i in 0 until half) {
                val delta = (samples[i] - samples[i + tau]).toDouble()
                sum += delta * delta
            }
            d[tau] = sum
        }
        d[0] = 1.0
        var runningSum = 0.0
        for (tau in 1 until half) {
            runningSum += d[tau]
            d[tau] = if (runningSum == 0.0) 1.0 else d[tau] * tau / runningSum
        }

        var tau = 2
        while (tau < half) {
            if (d[tau] < THRESHOLD) {
                // Walk down to the bottom of this dip before refining it.
                while (tau + 1 < half && d[tau + 1] < d[tau]) {
                    tau++
                }
                return (sampleRate / refine(d, tau)).toFloat()
            }
            tau++
        }
        return NO_PITCH
    }

    /** The lag of the vertex of the parabola through the dip at tau and its two neighbours. */
    private fun refine(d: DoubleArray, tau: Int): Double {
        if (tau + 1 >= d.size) {
            return tau.toDouble()
        }
        val before = d[tau - 1]
        val after = d[tau + 1]
        val curvature = before + after - 2 * d[tau]
        return if (curvature == 0.0) tau.toDouble() else tau + (before - after) / (2 * curvature)
    }
}
