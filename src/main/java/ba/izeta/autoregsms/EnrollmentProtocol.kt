/*
 * Trades an invitation for device credentials. It normalises the address through
 * InternetTransport.base, posts the device name to /v1/enroll with the invitation, and validates
 * the reply. Each rejection becomes an InternetFailure coded invalid_json, wrong_role or
 * invalid_enrollment. The returned object carries device_id, agency_id, token and url, which are
 * the fields HeartbeatProtocol.send reads from its cfg.
 */
package ba.izeta.autoregsms

import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

import org.json.JSONObject

internal object EnrollmentProtocol {
    fun enroll(
        address: String,
        invitation: String,
        open: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
        log: (String) -> Unit = {},
        name: String = "AutoRegSMS Android",
    ): JSONObject {
        val base = InternetTransport.base(address)
        // take counts UTF-16 chars, unlike DeviceName's code-point limit.
        val body = JSONObject().put("name", name.take(DeviceName.MAX_LENGTH)).toString()
        val response = InternetTransport.call(base, "/v1/enroll", invitation, body, open = open, log = log)
        val value = try { JSONObject(response) } catch (_: Exception) {
            throw InternetFailure(
                "invalid_json",
                "Server nije vratio AutoRegSMS JSON odgovor. Provjeri HTTPS adresu i Cloudflare pravila; " +
                    "pozivnica je možda iskorištena.",
            )
        }
        if (value.optString("kind") != "android") {
            throw InternetFailure(
                "wrong_role",
                "Potrebna je Android pozivnica, a ne Windows pozivnica. Generiši novu Android pozivnicu na Lenovu.",
            )
        }
        try {
            UUID.fromString(value.getString("device_id"))
            UUID.fromString(value.getString("agency_id"))
            val token = value.getString("token")
            // The token must be "dev_", then 36 hex digits or hyphens, a dot, and 32–100 URL-safe
            // characters. A failed check throws IllegalStateException, which the catch below
            // converts.
            check(token.matches(Regex("""dev_[0-9a-fA-F-]{36}\.[A-Za-z0-9_-]{32,100}""")))
            // The 36-character part must also parse as a UUID.
            UUID.fromString(token.substringAfter("dev_").substringBefore('.'))
        } catch (_: Exception) {
            throw InternetFailure(
                "invalid_enrollment",
                "Server nije vratio valjane podatke za uparivanje. Generiši novu pozivnicu i provjeri verziju servera.",
            )
        }
        // put mutates the parsed reply and returns the same object.
        return value.put("url", base)
    }
}
