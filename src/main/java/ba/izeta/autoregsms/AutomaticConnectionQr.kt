/*
 * Checks a rotated connection QR and, once the server confirms it, switches the saved phone
 * identity to the QR's server. parse validates the raw JSON strictly and returns a copy with the
 * normalized url. verifyCurrent runs parse first, then compares the result with the saved
 * identity, then makes the authenticated /v1/me call, in that order. Every rejection is raised as
 * an InternetFailure with its own code, and neither input object is modified.
 */
package ba.izeta.autoregsms

import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.time.Instant
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/** Keeps the current internet path until a rotated QR is both parseable and authenticated. */
object AutomaticConnectionQr {
    fun parse(
        raw: String,
        installationUrl: String,
        now: Instant = Instant.now()
    ): JSONObject {
        return try {
            // The length cap is applied before any JSON parsing.
            require(raw.length <= 4096)
            val value = JSONObject(raw)
            // The key set must match exactly, so a missing or an extra key both fail.
            require(value.keys().asSequence().toSet() ==
                setOf("type", "version", "url", "agency_id", "agency_name", "expires_at"))
            // The version must be stored as an Int, so a string "1" is rejected even though getInt
            // would accept it.
            require(
                value.get("version") is Int &&
                    value.getInt("version") == 1 &&
                    value.getString("type") == "autoregsms.connect"
            )
            val url = InternetTransport.base(value.getString("url"))
            require(url == InternetTransport.base(installationUrl))
            val agency = value.getString("agency_id")
            // The round trip accepts only the canonical lowercase form; an uppercase id parses but
            // prints lowercase, so the comparison fails.
            require(UUID.fromString(agency).toString() == agency)
            val name = value.getString("agency_name")
            require(
                name.isNotBlank() &&
                    name.length <= 150 &&
                    name.none(Character::isISOControl)
            )
            val expires = Instant.parse(value.getString("expires_at"))
            // The expiry must lie strictly in the future and at most 600 seconds ahead: with now
            // at 12:00:00, 12:10:00 passes and 12:10:01 fails.
            require(expires.isAfter(now) && !expires.isAfter(now.plusSeconds(600)))
            // The copy keeps the caller's object unchanged while storing the normalized url.
            JSONObject(value.toString()).put("url", url)
        } catch (_: Exception) {
            throw InternetFailure(
                "invalid_connection_qr",
                "QR nije valjan, istekao je ili pripada drugom serveru. Generiši novi QR u Windows aplikaciji."
            )
        }
    }

    @Throws(URISyntaxException::class, JSONException::class)
    fun verifyCurrent(
        value: JSONObject,
        current: JSONObject,
        installationUrl: String,
        open: (URL) -> HttpURLConnection =
            { it.openConnection() as HttpURLConnection },
        log: (String) -> Unit = {}
    ): JSONObject {
        // The QR is checked again here against the current time.
        val qr = parse(value.toString(), installationUrl)
        val url = qr.getString("url")
        val currentUrl = InternetTransport.base(current.getString("url"))
        if (currentUrl != url) {
            // Only a temporary tunnel origin may be replaced by the QR's server.
            val host = URI(currentUrl).host.orEmpty()
            if (!host.endsWith(".trycloudflare.com")) {
                throw InternetFailure(
                    "qr_saved_origin",
                    "Telefon je sačuvan za drugi stalni server. Postojeća konfiguracija nije promijenjena."
                )
            }
        }
        // A QR from another agency is refused before any network call.
        if (current.getString("agency_id") != qr.getString("agency_id")) {
            throw InternetFailure(
                "qr_agency",
                "QR pripada drugoj agenciji. Postojeći identitet telefona je sačuvan."
            )
        }
        // The call is authenticated with the existing token and has no body, so it confirms the
        // saved credentials against the QR's server.
        val identity = InternetTransport.call(
            url,
            "/v1/me",
            current.getString("token"),
            null,
            open = open,
            log = log
        )
        return try {
            val me = JSONObject(identity)
            // A failing check or a missing key throws, and the catch below maps it to qr_identity.
            check(
                me.getString("kind") == "android" &&
                    me.getString("device_id") == current.getString("device_id") &&
                    me.getString("agency_id") == current.getString("agency_id") &&
                    me.getString("agency_id") == qr.getString("agency_id")
            )
            // Only the url changes; the token and ids are copied from the saved identity.
            JSONObject(current.toString()).put("url", url)
        } catch (_: Exception) {
            throw InternetFailure(
                "qr_identity",
                "Server nije potvrdio isti telefon i agenciju. Postojeći identitet je sačuvan."
            )
        }
    }
}
