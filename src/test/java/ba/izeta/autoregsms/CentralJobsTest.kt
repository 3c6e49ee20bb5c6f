/*
 * Drives the app against the PcControl server through the base test's helpers. Each test pairs the
 * phone, puts jobs into the agency and starts MainActivity. The test then waits on the activity's
 * fields or on the job state that PcControl reports. The prefs and the config key are read through
 * getters on each use, so they follow the currently active device. After each test, restore resets
 * the feed's back-off and lets frames run again.
 */
package ba.izeta.autoregsms

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Intent
import android.os.Looper
import android.telephony.SmsManager
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast

/** The central server's jobs against the stand-in: pair, sync, send, 401, address moves, QR and enrollment calls. */
class CentralJobsTest : AppTest() {
    /**
     * The address the stored config is expected to move to after a ping or an automatic QR, and
     * the address that enrollment uses.
     */
    private val url = "https://sms.agency.example"
    private val prefs get() = app.getSharedPreferences("autoreg", 0)
    /**
     * An empty active device gives just "central_config_".
     */
    private val key get() = "central_config_${CentralApi.activeDevice(app)}"
    /**
     * Throws when no config is stored under the current key.
     */
    private fun cfg() = JSONObject(prefs.getString(key, null)!!)
    /**
     * Creates, starts and resumes a new MainActivity.
     */
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Moves the main looper's clock forward by ms and runs the delayed tasks that come due.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Maps each job id to its job as PcControl reports it.
     */
    private fun state(agency: JSONObject) = PcControl.get("/pc/state?agency_id=${agency.getString("agency_id")}").getJSONArray("jobs")
        .let { jobs -> (0 until jobs.length()).map(jobs::getJSONObject).associateBy { it.getString("id") } }

    /**
     * The i-th job gets phone "+3876100000" followed by i, so i = 1 gives +38761000001, and expiry
     * day "0" followed by i + 1, so the pattern holds for at most nine jobs. The ids come back in
     * the same order as the jobs.
     */
    private fun put(agency: JSONObject, vararg jobs: Pair<String, String>) = PcControl.post("/pc/jobs", JSONObject()
        .put("agency_id", agency.getString("agency_id")).put("jobs", JSONArray(jobs.mapIndexed { i, (name, text) ->
            JSONObject().put("name", name).put("phone", "+3876100000$i").put("message", text).put("registration_expiry", "2030-01-0${i + 1}")
        }))).getJSONArray("ids")

    // The feed's 60 s back-off after a 404 lives in CentralApi beyond this test; frames run on their own again.
    @After
    fun restore() {
        // set(null, ...) writes a static field, so the next test's feed is not held back.
        CentralApi::class.java.getDeclaredField("nextFeedAttempt").run { isAccessible = true; set(null, 0L) }
        ShadowChoreographer.setPaused(false)
    }

    @Test
    @Config(qualifiers = "h1400dp") // the whole settings page at once
    fun pairsByTheScannedQrAndRefusesAnExpiredOne() {
        val agency = PcControl.post("/pc/agency", JSONObject().put("name", "Osiguranje Skener"))
        val activity = main()
        // Opens the scanner, then answers the started activity with a QR that PcControl made with
        // the given lifetime in seconds.
        fun scan(seconds: Int) {
            click(activity, "Skeniraj QR kod")
            val qr = PcControl.post("/pc/pairing-qr", JSONObject().put("agency_id", agency.getString("agency_id")).put("seconds", seconds))
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().putExtra("SCAN_RESULT", qr.toString()).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"))
            idle()
        }
        // A negative lifetime gives an already expired QR, which must be refused without pairing.
        scan(-5)
        assertEquals("QR nije valjan ili je istekao. Generiši novi QR na računaru.", ShadowToast.getTextOfLatestToast())
        assertEquals("", CentralApi.activeDevice(app))
        scan(300)
        // A valid QR first asks for confirmation; the positive button completes the pairing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { activity.online && "Online" in texts(activity) }
        click(activity, "Postavke")
        waitFor { "Osiguranje Skener" in texts(activity) && CentralApi.activeDevice(app) in texts(activity) }
    }

    @Test
    fun syncFillsTheHomeListFromTheFeedAndFromTheInbox() {
        val agency = pairedAgency()
        put(agency, "Amra Feed" to "Registracija ističe.")
        val activity = main()
        waitFor { activity.jobs.any { it.name == "Amra Feed" && it.phone == "+38761000000" } }
        assertTrue(prefs.contains("central_feed_${CentralApi.activeDevice(app)}"))
        // With the feed turned off, the second job can arrive only through the inbox.
        PcControl.post("/pc/agency", JSONObject().put("agency_id", agency.getString("agency_id")).put("feed", false))
        put(agency, "Edin Inbox" to "Registracija ističe.")
        later(6000)
        waitFor { activity.jobs.map { it.name }.toSet() == setOf("Amra Feed", "Edin Inbox") }
        // Every job must show a receipt from this phone and the status "received".
        waitFor { state(agency).values.all { it.getJSONObject("receipts").has(CentralApi.activeDevice(app)) && it.getString("status") == "received" } }
    }

    @Test
    fun sendsTwoJobsOneInPartsAndSkipsOneClaimedByAnotherPhone() {
        val agency = pairedAgency()
        // The second text is 35 characters repeated 6 times, which is 210 characters, so it is
        // sent as a multipart SMS in 2 parts.
        val ids = put(agency, "Kratka" to "Registracija istice.", "Duga" to "Registracija vozila istice uskoro. ".repeat(6), "Tudja" to "x")
        val activity = main()
        waitFor { activity.online && activity.jobs.size == 3 }
        // Another phone claims the third job before sending starts, so this phone must skip it.
        PcControl.post("/pc/claim", JSONObject().put("job_id", ids.getString(2)))
        // Adds only the jobs that are not selected yet.
        activity.selectedIds.addAll(activity.jobs.map { it.id } - activity.selectedIds.toSet())
        ShadowChoreographer.setPaused(true) // frames of the busy spinner would otherwise fast-forward the clock past the 120 s guard
        activity.startSending() // what the "Pošalji" confirmation runs
        val sms = shadowOf(SmsManager.getDefault())
        val sent = mutableSetOf<String>()
        val delivered = mutableListOf<PendingIntent>()
        // Each round records one send, single or multipart, reports success through its sent
        // intents, keeps its delivery intents and clears the shadow. It then advances 6 s so the
        // next job can start.
        repeat(2) {
            waitFor { sms.lastSentTextMessageParams != null || sms.lastSentMultipartTextMessageParams != null }
            sms.lastSentTextMessageParams?.run { sent += destinationAddress; sentIntent.send(app, Activity.RESULT_OK, null); delivered += deliveryIntent }
            sms.lastSentMultipartTextMessageParams?.run { sent += "$destinationAddress/${parts.size}"; sentIntents.forEach { it.send(app, Activity.RESULT_OK, null) }; delivered += deliveryIntents }
            sms.clearLastSentTextMessageParams(); sms.clearLastSentMultipartTextMessageParams()
            later(6000)
        }
        // Exactly the two unclaimed jobs were sent, the long one as 2 parts.
        assertEquals(setOf("+38761000000", "+38761000001/2"), sent)
        // Advances the clock on every poll, so work waiting on delays can reach the server.
        waitFor { later(100); state(agency).let { it[ids.getString(0)]!!.getString("status") == "sent" && it[ids.getString(1)]!!.getString("status") == "sent" } }
        // The claimed job received no report from this phone.
        assertEquals(0, state(agency)[ids.getString(2)]!!.getJSONArray("reports").length())
        // The network's SMS-STATUS-REPORT (no SMSC, MR, recipient, two timestamps, TP-ST 0 = delivered) as fill-in extras.
        val report = "0002010B918367010000F0622161410000006221614100000000".chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // Every collected delivery intent fires with the same status report.
        delivered.forEach { it.send(app, Activity.RESULT_OK, Intent().putExtra("pdu", report).putExtra("format", "3gpp")) }
        waitFor { later(100); (0..1).all { state(agency)[ids.getString(it)]!!.optString("delivery_status") == "delivered" } }
    }

    @Test
    fun aRevokedPhoneIsDisconnectedAndKeepsItsHistory() {
        val agency = pairedAgency()
        put(agency, "Opozvan" to "Registracija ističe.")
        val device = CentralApi.activeDevice(app)
        val activity = main()
        waitFor { activity.online && activity.jobs.any { it.name == "Opozvan" } }
        PcControl.post("/pc/revoke", JSONObject().put("device_id", device))
        activity.refreshJobs() // the header's Online button
        // Once revoked, the phone goes offline, empties its list and forgets its active device.
        waitFor { !activity.online && activity.jobs.isEmpty() && CentralApi.activeDevice(app).isEmpty() }
        assertNull(prefs.getString("central_config_$device", null))
        // The sent history survives the disconnect.
        assertTrue(SmsHistory.rows(app).any { it.getString("full_name") == "Opozvan" })
    }

    @Test
    fun aTunnelAddressMovesToTheInstallationUrlOnPing() {
        pairedAgency()
        // Stores an outdated tunnel address in place of the installation address.
        prefs.edit().putString(key, cfg().put("url", "https://old-pc.trycloudflare.com").toString()).commit()
        main()
        // Starting the activity pings the server, and the ping rewrites the stored url.
        waitFor { cfg().getString("url") == url }
    }

    @Test
    fun enrollsByInvitationAndTakesTheServerOfAnAutomaticQr() {
        pairedAgency()
        CentralApi.logout(app) // a phone that logged out enrolls again
        val agency = PcControl.post("/pc/agency", JSONObject().put("name", "Pozivnica"))
        val invitation = PcControl.post("/pc/invitation", JSONObject().put("agency_id", agency.getString("agency_id"))).getString("invitation")
        // Enrolls with the invitation, which binds the phone to the new agency.
        CentralApi.enroll(app, url, invitation)
        assertEquals(agency.getString("agency_id"), cfg().getString("agency_id"))
        assertTrue(CentralApi.ping(app).getBoolean("ok"))
        // A second use of the same invitation fails with HTTP status 409.
        assertEquals(409, (runCatching { CentralApi.enroll(app, url, invitation) }.exceptionOrNull() as InternetFailure).status)
        prefs.edit().putString(key, cfg().put("url", "https://old-pc.trycloudflare.com").toString()).commit()
        // The automatic QR's server address replaces the outdated tunnel address.
        CentralApi.connectAutomaticQr(app, PcControl.post("/pc/connect-qr", JSONObject().put("agency_id", agency.getString("agency_id"))))
        assertEquals(url, cfg().getString("url"))
    }
}
