/*
 * Posts an empty JSON body to /v1/heartbeat with the stored url and token. The reply is accepted
 * only if it reports connected and android, echoes the configured device_id and agency_id, has
 * expires_in exactly 90 and carries a parseable confirmed_at.
 */
package ba.izeta.autoregsms

import java.net.HttpURLConnection
import java.net.URL
import java.time.OffsetDateTime

import org.json.JSONObject

internal object HeartbeatProtocol {
    fun send(
        cfg: JSONObject,
        log: (String) -> Unit = {},
        open: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
    ): JSONObject {
        // A missing url or token in cfg, and any failure inside call, are thrown here, outside the
        // try, so they are not converted to invalid_heartbeat.
        val response = InternetTransport.call(
            cfg.getString("url"), "/v1/heartbeat", cfg.getString("token"), "{}",
            open = open, log = log)
        return try {
            val value = JSONObject(response)
            check(value.getString("status") == "connected" &&
                value.getString("kind") == "android" &&
                value.getString("device_id") == cfg.getString("device_id") &&
                value.getString("agency_id") == cfg.getString("agency_id") &&
                value.getInt("expires_in") == 90)
            // Only validates the timestamp: an ISO-8601 value with an offset is required, and the
            // result is discarded.
            OffsetDateTime.parse(value.getString("confirmed_at"))
            value
        } catch (_: Exception) {
            throw InternetFailure("invalid_heartbeat", "Server nije potvrdio identitet i heartbeat telefona.")
        }
    }
}
