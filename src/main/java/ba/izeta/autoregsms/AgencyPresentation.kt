/*
 * Gives the agency name, last-success text and logo only when the config is paired, has non-blank
 * agency and device ids, and the cached JSON matches both ids; otherwise every field is empty.
 */
package ba.izeta.autoregsms

import org.json.JSONObject

data class AgencyPresentation(
    val name: String = "",
    val lastSuccess: String = "",
    val logo: String = ""
) {
    companion object {
        /**
         * Any null input or mismatch yields the all-empty default, so stale cache from another
         * pairing is never shown.
         */
        fun read(config: JSONObject?, cached: JSONObject?): AgencyPresentation =
            if (config == null || cached == null || !config.optBoolean("paired") ||
                config.optString("agency_id").isBlank() ||
                config.optString("device_id").isBlank() ||
                cached.optString("agency_id") != config.optString("agency_id") ||
                cached.optString("device_id") != config.optString("device_id")
            ) AgencyPresentation() else AgencyPresentation(
                name = cached.optString("name"),
                lastSuccess = cached.optString("last_success"),
                logo = cached.optString("logo")
            )
    }
}
