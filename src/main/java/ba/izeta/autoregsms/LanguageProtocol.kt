package ba.izeta.autoregsms

import org.json.JSONObject

/** Accepts a language only for the paired agency and only from the supported set. */
internal object LanguageProtocol {
    val supported = setOf("bs", "hr", "sr", "sl", "mk", "sq", "en", "de", "fr", "it", "es", "pt", "nl", "pl", "cs", "sk", "hu", "tr")

    fun accepted(config: JSONObject?, value: JSONObject?): String? {
        if (config == null || value == null || !config.optBoolean("paired") ||
            config.optString("agency_id").isBlank() ||
            value.optString("agency_id") != config.optString("agency_id")) return null
        return value.optString("language").takeIf { it in supported }
    }
}
