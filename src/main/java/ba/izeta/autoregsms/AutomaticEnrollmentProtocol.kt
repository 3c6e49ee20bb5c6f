/*
 * Creates a fresh installation identity and registers it with the server. identity produces a
 * random device id and a token built from it plus 32 random bytes. register sends that token to
 * /v1/install/register and checks the reply. It then returns the reply with url and token added.
 */
package ba.izeta.autoregsms

import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

object AutomaticEnrollmentProtocol {
    fun identity(address: String): JSONObject {
        val deviceId = UUID.randomUUID().toString()
        // 32 bytes encode to 43 URL-safe Base64 characters without padding.
        val secret = ByteArray(32).also(SecureRandom()::nextBytes)
        return JSONObject()
            .put("url", InternetTransport.base(address))
            .put("device_id", deviceId)
            .put(
                "token",
                "dev_$deviceId." + Base64.getUrlEncoder().withoutPadding().encodeToString(secret)
            )
    }

    @Throws(JSONException::class)
    fun register(
        identity: JSONObject,
        name: String,
        open: (URL) -> HttpURLConnection =
            { it.openConnection() as HttpURLConnection },
        log: (String) -> Unit = {},
        expectedAgency: String? = null
    ): JSONObject {
        val response = InternetTransport.call(
            identity.getString("url"),
            "/v1/install/register",
            identity.getString("token"),
            JSONObject().put("kind", "android").put("name", name.take(100)).toString(),
            open = open,
            log = log
        )
        val registered = try {
            JSONObject(response).also {
                check(
                    it.getBoolean("registered") &&
                        it.getString("kind") == "android" &&
                        it.getString("device_id") == identity.getString("device_id")
                )
                // A malformed agency id throws here and is reported as invalid_registration.
                UUID.fromString(it.getString("agency_id"))
            }
        } catch (_: Exception) {
            throw InternetFailure(
                "invalid_registration",
                "Server nije potvrdio automatsku instalaciju telefona."
            )
        }
        // The agency is compared only after the reply is otherwise valid, so this gets its own
        // failure code.
        if (expectedAgency != null && registered.getString("agency_id") != expectedAgency) {
            throw InternetFailure(
                "qr_agency",
                "Server nije potvrdio agenciju iz QR koda. Instalacijski identitet je sačuvan za ponovni pokušaj."
            )
        }
        // The values are added to the parsed reply object itself.
        return registered
            .put("url", identity.getString("url"))
            .put("token", identity.getString("token"))
    }
}
