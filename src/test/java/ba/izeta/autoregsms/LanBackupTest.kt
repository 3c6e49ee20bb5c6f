/*
 * Pairs an agency, posts a job and then switches the central service off, so the ping, inbox sync,
 * claim and result report must use the PC's local path. The test sends the SMS from the main
 * screen, fires the sent intent with RESULT_OK, and syncs once more. It then reads the job state
 * for the LAN receipt, the claim by this device and a report marked lan. A second test checks that
 * LocalProof refuses a secret that is not hex and a certificate hash that does not match.
 */
package ba.izeta.autoregsms

import android.app.Activity
import android.os.SystemClock
import android.telephony.SmsManager
import java.io.File
import java.security.KeyStore
import java.security.cert.X509Certificate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 11: when the internet path fails, the phone pings, syncs, claims and reports over the PC's LAN service. */
class LanBackupTest : AppTest() {
    @Test
    fun syncsSendsAndReportsOverTheLanDuringAnOutage() {
        val agency = pairedAgency().getString("agency_id")
        // The LAN keys are refreshed at most once a minute per process: let that minute pass.
        SystemClock.setCurrentTimeMillis(SystemClock.elapsedRealtime() + 3_600_000)
        // While the central service is up, ping returns no transport field.
        assertEquals(null, CentralApi.ping(app).opt("transport"))
        PcControl.post("/pc/jobs", JSONObject().put("agency_id", agency).put("jobs", JSONArray().put(JSONObject().put("name", "Ana Lan")
            .put("phone", "+38761300311").put("message", "Registracija ističe.").put("registration_expiry", "2026-12-31"))))
        PcControl.post("/pc/outage", JSONObject().put("on", true))
        try {
            // During the outage, ping is expected to name local_backup as its transport.
            assertEquals("local_backup", CentralApi.ping(app).getString("transport"))
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            waitFor { activity.online && "Ana Lan" in texts(activity) }
            click(activity, "Pošalji (1)")
            click(activity, "Pošalji")
            val sms = shadowOf(SmsManager.getDefault())
            waitFor { sms.lastSentTextMessageParams?.destinationAddress == "+38761300311" }
            // Acts as the radio: the app's pending sent intent is fired with RESULT_OK, so the
            // send is recorded.
            sms.lastSentTextMessageParams.sentIntent.send(app, Activity.RESULT_OK, null)
            val job = { PcControl.get("/pc/state?agency_id=$agency").getJSONArray("jobs").getJSONObject(0) }
            idle()
            MobileInbox.sync(app) // the next sync reports the result, as the worker or the screen's poll would
            assertEquals("sent", job().getString("status"))
            val device = CentralApi.activeDevice(app)
            assertEquals(device, job().getJSONArray("lan_receipts").getString(0))
            assertEquals(device, job().getJSONObject("claim").getString("device_id"))
            assertEquals("lan", job().getJSONArray("reports").getJSONObject(0).getString("via"))
        } finally {
            PcControl.post("/pc/outage", JSONObject().put("on", false))
        }
    }

    @Test
    fun localProofRefusesNonHexSecretsAndOtherCertificates() {
        assertThrows(IllegalArgumentException::class.java) { LocalProof.mac("not-hex", "x") }
        // Loads the certificate stored under the alias server in the JVM trust store. Pinning it
        // to the hash of its own encoding passes.
        val cert = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, "changeit".toCharArray()) }
        }.getCertificate("server") as X509Certificate
        LocalProof.pinned(cert, LocalProof.hash(cert.encoded))
        // The hash of an empty byte array does not match the certificate, so pinned throws.
        assertThrows(IllegalArgumentException::class.java) { LocalProof.pinned(cert, LocalProof.hash(ByteArray(0))) }
    }
}
