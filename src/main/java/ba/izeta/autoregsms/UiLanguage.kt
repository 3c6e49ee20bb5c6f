/*
 * Holds the active interface language as Compose state and translates Bosnian source strings
 * through a bundled JSON catalog. initialize loads the catalog once and then restores the language
 * saved for the active device. receive validates a pushed language, stores it per device and
 * restores again. text looks up an exact translation first, then tries placeholder templates, and
 * returns the input unchanged for Bosnian or when nothing matches.
 */
package ba.izeta.autoregsms

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import org.json.JSONException
import org.json.JSONObject

object UiLanguage {
    /**
     * Compose state, so UI that reads language recomposes when restore changes it.
     */
    private val languageState = mutableStateOf("bs")
    private var catalog: JSONObject? = null

    val language: String get() = languageState.value

    @Synchronized fun initialize(context: Context) {
        if (catalog == null) catalog = JSONObject(
            context.assets.open("i18n/catalog.json").bufferedReader().use { it.readText() }
        )
        restore(context)
    }

    fun restore(context: Context) {
        val active = runCatching { CentralApi.config(context) }.getOrNull()
        val deviceId = active?.optString("device_id").orEmpty()
        val cached = runCatching {
            JSONObject(
                context.getSharedPreferences("autoreg", Context.MODE_PRIVATE)
                    .getString("central_ui_language_$deviceId", null) ?: "{}"
            )
        }.getOrNull()
        // A missing config, device id or cached entry is left to LanguageProtocol to judge, with
        // Bosnian as the final fallback.
        val resolved = LanguageProtocol.accepted(active, cached) ?: "bs"
        // Compose state is written on the main thread, and calls from other threads post the
        // update there.
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper())
            languageState.value = resolved
        else android.os.Handler(android.os.Looper.getMainLooper())
            .post { languageState.value = resolved }
    }

    @Throws(JSONException::class)
    fun receive(context: Context, active: JSONObject, payload: JSONObject) {
        val accepted = LanguageProtocol.accepted(active, payload) ?: return
        if (CentralApi.activeDevice(context) != active.optString("device_id")) return
        val key = "central_ui_language_" + active.getString("device_id")
        val value = JSONObject().put("agency_id", active.getString("agency_id"))
            .put("language", accepted).toString()
        val preferences = context.getSharedPreferences("autoreg", Context.MODE_PRIVATE)
        // Writes only when the stored JSON differs, avoiding redundant preference commits.
        if (preferences.getString(key, null) != value) preferences.edit().putString(key, value).apply()
        restore(context)
    }

    fun text(value: String): String {
        val active = language
        if (active == "bs") return value
        // Surrounding whitespace is cut off for the lookup and reattached around the translation.
        val leading = value.takeWhile { it.isWhitespace() }
        val trailing = value.takeLastWhile { it.isWhitespace() }
        val key = value.trim()
        val messages = catalog?.optJSONObject("messages")?.optJSONObject(active) ?: return value
        if (messages.has(key)) return leading + messages.getString(key) + trailing
        // Predlošci s {n} mjestima, najduži prvi
        messages.keys().asSequence()
            .filter { Regex("\\{[0-9]+\\}").containsMatchIn(it) }
            .sortedByDescending { it.length }
            .forEach { template ->
                val names = Regex("\\{([0-9]+)\\}").findAll(template).toList()
                // For example, template "Sent {1} of {2}" becomes ^Sent (.+?) of (.+?)$, so key
                // "Sent 3 of 5" gives {1}=3 and {2}=5, substituted by number into the translation.
                val pattern = buildString {
                    append("^")
                    var cursor = 0
                    names.forEach {
                        append(Regex.escape(template.substring(cursor, it.range.first)))
                        append("(.+?)")
                        cursor = it.range.last + 1
                    }
                    append(Regex.escape(template.substring(cursor)))
                    append("$")
                }
                val match = Regex(pattern, RegexOption.DOT_MATCHES_ALL).matchEntire(key)
                    ?: return@forEach
                val values = names.mapIndexed { index, name ->
                    name.groupValues[1] to match.groupValues[index + 1]
                }.toMap()
                // Placeholders in the translation with no captured value stay as written.
                return leading + Regex("\\{([0-9]+)\\}")
                    .replace(messages.getString(template)) { values[it.groupValues[1]] ?: it.value } + trailing
            }
        return value
    }

}

fun ui(value: String): String = UiLanguage.text(value)
