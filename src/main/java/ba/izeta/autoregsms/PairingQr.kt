/*
 * Checks a scanned pairing QR and reduces it to the normalized url and invitation. Any failure,
 * including a JSON parse error, becomes one invalid_qr InternetFailure.
 */
package ba.izeta.autoregsms

import java.time.Instant
import org.json.JSONObject

object PairingQr {
    fun parse(raw: String, now: Instant = Instant.now()): JSONObject = try {
        require(raw.length <= 4096)
        val payload = JSONObject(raw)
        // The version must be the integer 1; a string "1" fails the type test.
        require(payload["version"] is Int && payload.getInt("version") == 1)
        require(payload.getString("type") == "autoregsms.pair")
        val url = InternetTransport.base(payload.getString("url"))
        val invitation = InternetTransport.invitation(payload.getString("invitation"))
        val expires = Instant.parse(payload.getString("expires_at"))
        // The expiry must lie in the future and at most 600 seconds ahead, so now plus 601 seconds
        // is rejected.
        require(expires.isAfter(now) && !expires.isAfter(now.plusSeconds(600)))
        JSONObject().put("url", url).put("invitation", invitation)
    } catch (e: Exception) {
        throw InternetFailure(
            "invalid_qr",
            "QR nije valjan ili je istekao. Generiši novi QR na računaru.",
        )
    }
}
