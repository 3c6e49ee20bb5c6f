/*
 * Picks a display name for this device: the user-set global device name if it survives cleaning,
 * otherwise manufacturer and model combined, otherwise the fixed "Android telefon". Cleaning
 * removes ISO control characters, trims, caps the length at MAX_LENGTH code points and turns an
 * empty result into null.
 */
package ba.izeta.autoregsms

import android.content.Context
import android.os.Build
import android.provider.Settings

internal object DeviceName {
    const val MAX_LENGTH = 100

    fun read(c: Context): String {
        // Any exception from the settings read becomes null, so the name falls through to the
        // build fields.
        val user = try { Settings.Global.getString(c.contentResolver, Settings.Global.DEVICE_NAME) } catch (_: Exception) { null }
        return choose(user, Build.MANUFACTURER, Build.MODEL)
    }

    fun choose(user: String?, manufacturer: String?, model: String?): String {
        clean(user)?.let { return it }
        val maker = clean(manufacturer)?.replaceFirstChar { it.titlecase() }
        val type = clean(model)
        // The combined string is cleaned again, so it also respects the length cap.
        return clean(when {
            type == null -> maker
            // If the model already starts with the maker, ignoring case, only the model is used.
            // For example, "samsung Galaxy" stays as it is, while maker "Samsung" and model
            // "SM-G991B" give "Samsung SM-G991B".
            maker == null || type.startsWith(maker, ignoreCase = true) -> type
            else -> "$maker $type"
        }) ?: "Android telefon"
    }

    fun clean(value: String?): String? = value
        ?.filterNot { Character.isISOControl(it) }
        ?.trim()
        ?.limit(MAX_LENGTH)
        ?.trim()
        ?.takeIf { it.isNotEmpty() }

    private fun String.limit(limit: Int): String {
        // Counting code points keeps the cut from splitting a surrogate pair.
        if (codePointCount(0, length) <= limit) return this
        return substring(0, offsetByCodePoints(0, limit))
    }
}
