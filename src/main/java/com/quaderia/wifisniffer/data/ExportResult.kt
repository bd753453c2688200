/*
 * Reports an export's output file, which may be null, with its scan and observation counts.
 */
package com.quaderia.wifisniffer.data

import java.io.File

data class ExportResult(
    val file: File?,
    val scanCount: Int,
    val observationCount: Int
)
