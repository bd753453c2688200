package com.quaderia.wifisniffer.data

/**
 * Provenance of the noise value stamped onto an exported scan's rows.
 */
object NoiseSource {
    /** Estimated 10th-percentile noise value. */
    const val ESTIMATED_P10 = "estimated_p10"

    /** Measured noise value. */
    const val MEASURED = "measured"
}
