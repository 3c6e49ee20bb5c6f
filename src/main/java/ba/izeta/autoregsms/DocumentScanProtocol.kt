/*
 * Pure decision rules and builders used by the scan pipeline: decode sample size, minimum
 * dimensions, contrast thresholds, a readable-text heuristic and the upload JSON.
 */
package ba.izeta.autoregsms

import java.time.LocalDate
import java.util.UUID

import org.json.JSONObject

internal object DocumentScanProtocol {
    fun sampleSize(width: Int, height: Int, limit: Int): Int {
        require(width > 0 && height > 0 && limit > 0)
        var scale = 1
        // The loop doubles the factor until integer division brings the long side within the
        // limit. For example, 5000 with a limit of 4200 gives 2.
        while (maxOf(width, height) / scale > limit) scale *= 2
        return scale
    }

    /**
     * Either orientation passes, so 1000×1500 and 1500×1000 are both accepted.
     */
    fun adequateDimensions(width: Int, height: Int): Boolean =
        minOf(width, height) >= 950 && maxOf(width, height) >= 1400

    fun adequateContrast(variance: Double, edges: Double): Boolean =
        variance > 140 && edges > 2

    /**
     * The text must have at least 120 characters and contain a day-month-year date such as
     * "12.05.2024" or "1 / 2 / 2024".
     */
    fun readableText(text: String): Boolean =
        text.length >= 120 && Regex("""\d{1,2}\s*[./-]\s*\d{1,2}\s*[./-]\s*\d{4}""")
            .containsMatchIn(text)

    fun payload(
        id: String,
        sourceDevice: String,
        currentDevice: String,
        image: String,
        bytes: Long,
    ): JSONObject {
        require(sourceDevice.isNotBlank() && sourceDevice == currentDevice) {
            "Veza s agencijom se promijenila. Ponovi snimanje."
        }
        // Parsing serves only as validation: a non-UUID id throws IllegalArgumentException.
        UUID.fromString(id)
        // Bytes is only range-checked and is not sent. The file name uses today's date in the
        // default time zone.
        require(bytes in 1..2_000_000) { "Fotografija je prevelika. Ponovi snimak." }
        return JSONObject()
            .put("id", id)
            .put("name", "Izvod-${LocalDate.now()}.jpg")
            .put("image", image)
    }
}
