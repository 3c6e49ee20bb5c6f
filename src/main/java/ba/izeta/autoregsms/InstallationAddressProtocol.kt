/*
 * Moves a stored installation record to a new server address, but only after the new address
 * confirms it still knows the same phone.
 */
package ba.izeta.autoregsms

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import org.json.JSONObject

object InstallationAddressProtocol {
    fun migrate(
        current: JSONObject,
        target: String,
        open: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
        log: (String) -> Unit = {}
    ): JSONObject? {
        val desired = InternetTransport.base(target)
        val cached = InternetTransport.base(current.getString("url"))
        // Returns null when the base addresses already match or the cached host lacks the tested
        // suffix.
        if (cached == desired || URI(cached).host.orEmpty().endsWith(".trycloudflare.com").not()) {
            return null
        }
        // Copied through its string form, so current stays unchanged.
        val candidate = JSONObject(current.toString()).put("url", desired)
        val token = candidate.getString("token")
        val response = InternetTransport.call(
            desired,
            "/v1/me",
            token,
            null,
            open = open,
            log = log
        )
        // A parse error, a missing field or a failed identity check becomes InternetFailure
        // "migration_identity"; errors from the call above propagate unchanged.
        try {
            val me = JSONObject(response)
            check(me.getString("kind") == "android"
                    && me.getString("device_id") == current.getString("device_id")
                    && me.getString("agency_id") == current.getString("agency_id"))
            return candidate
        } catch (error: Exception) {
            throw InternetFailure(
                "migration_identity",
                "Nova adresa nije potvrdila postojeći identitet telefona. Uparivanje je sačuvano."
            )
        }
    }
}
