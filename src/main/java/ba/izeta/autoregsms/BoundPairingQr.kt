/*
 * Checks pairing QR codes that bind this phone to one agency and one Windows computer, and claims
 * the pairing on the server. parse validates the raw QR JSON and turns any failure into a single
 * invalid_pairing_qr error. claim re-parses the QR and posts its pairing token with the phone's
 * stored token. It accepts only a reply that repeats the same device, agency and computer.
 * reusable asks the server whether an already-bound identity is still accepted.
 */
package ba.izeta.autoregsms

import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

object BoundPairingQr {
    /**
     * Returns false only when /v1/me answers 401. It throws when the server names a different
     * device, agency or kind. It returns true otherwise.
     */
    fun reusable(
        identity: JSONObject,
        open: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
    ): Boolean {
        // An identity with no agency_id has never been bound, so no request is made.
        if (!identity.has("agency_id")) return true
        val current = try {
            JSONObject(
                InternetTransport.call(
                    identity.getString("url"),
                    "/v1/me",
                    identity.getString("token"),
                    null,
                    open = open,
                ),
            )
        } catch (error: InternetFailure) {
            // A 401 means the stored token is rejected. Any other transport failure is left for
            // the caller to handle.
            if (error.status == 401) return false
            throw error
        }
        if (
            current.optString("device_id") != identity.getString("device_id") ||
            current.optString("agency_id") != identity.getString("agency_id") ||
            current.optString("kind") != "android"
        ) throw InternetFailure("qr_identity", "Server nije potvrdio sačuvani identitet telefona.")
        return true
    }

    /**
     * Every failed check, including a missing key, bad UUID or bad timestamp, ends in the catch
     * below. Callers therefore see one error code.
     */
    fun parse(raw: String, installation: String, now: Instant = Instant.now()): JSONObject = try {
        require(raw.length <= 4096)
        val qr = JSONObject(raw)
        require(qr.getInt("version") == 2 && qr.getString("type") == "autoregsms.bind")
        // The QR must point at the same server base as this installation.
        require(InternetTransport.base(qr.getString("url")) == InternetTransport.base(installation))
        UUID.fromString(qr.getString("agency_id"))
        UUID.fromString(qr.getString("windows_id"))
        require(Regex("""pair_[0-9a-fA-F-]{36}\.[A-Za-z0-9_-]{32,100}""").matches(qr.getString("pairing_token")))
        require(qr.getString("agency_name").isNotBlank())
        val expires = Instant.parse(qr.getString("expires_at"))
        // The expiry must lie strictly after now and at most 600 seconds ahead. With now at
        // 12:00:00, 12:05:00 passes. Both 12:00:00 and 12:10:01 fail.
        require(expires.isAfter(now) && !expires.isAfter(now.plusSeconds(600)))
        qr
    } catch (e: Exception) {
        throw InternetFailure("invalid_pairing_qr", "QR nije valjan ili je istekao. Generiši novi kod u Windows aplikaciji.")
    }

    fun claim(
        raw: JSONObject,
        identity: JSONObject,
        installation: String,
        name: String,
        open: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
    ): JSONObject {
        // Parsing again with the default clock re-checks expiry at claim time, not at scan time.
        val qr = parse(raw.toString(), installation)
        // A phone already bound to another agency is refused before any request is sent.
        if (identity.has("agency_id") && identity.getString("agency_id") != qr.getString("agency_id"))
            throw InternetFailure("qr_agency", "Telefon je povezan s drugim osiguranjem. Postojeća evidencija nije promijenjena.")
        val response = JSONObject(
            InternetTransport.call(
                qr.getString("url"),
                "/v1/pairing/claim",
                identity.getString("token"),
                JSONObject().put("name", name).put("pairing_token", qr.getString("pairing_token")).toString(),
                open = open,
            ),
        )
        // A missing field reads as an empty string or false here, so an incomplete reply is
        // rejected.
        if (
            response.optString("device_id") != identity.getString("device_id") ||
            response.optString("agency_id") != qr.getString("agency_id") ||
            response.optString("windows_id") != qr.getString("windows_id") ||
            response.optString("kind") != "android" ||
            !response.optBoolean("paired")
        ) throw InternetFailure("qr_identity", "Server nije potvrdio ovaj telefon, računar i osiguranje.")
        // Adding token and url gives the reply the fields that reusable reads from an identity.
        return response.put("token", identity.getString("token")).put("url", qr.getString("url"))
    }
}
