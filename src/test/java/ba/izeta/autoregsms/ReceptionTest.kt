/*
 * Starts reception the way Android would. BackgroundReception asks for InboxReceiveService, and
 * the test builds and starts the service from that intent. Other tests send boot broadcasts,
 * schedule WorkManager work, fire the SMS result broadcast, and feed the push service a token and
 * a message. Effects are read back from the PC state, the notification shadow and the shared
 * preferences. The @After hook stops the service, ends any outage, clears preferences and restores
 * the language, so each test starts from the same state.
 */
package ba.izeta.autoregsms

import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Looper
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Background reception, notifications, push and the agency's UI language, from their Android starts. */
class ReceptionTest : AppTest() {
    /**
     * Kept so reset can destroy the service a test started. It stays null when no test started
     * one.
     */
    private var service: ServiceController<InboxReceiveService>? = null
    private val prefs get() = app.getSharedPreferences("autoreg", 0)
    private val notices get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @After
    fun reset() {
        service?.destroy()
        PcControl.post("/pc/outage", JSONObject().put("on", false))
        prefs.edit().clear().commit()
        UiLanguage.restore(app) // Bosnian again for later tests
    }


    private fun job(agency: JSONObject) = PcControl.post("/pc/jobs", JSONObject().put("agency_id", agency.getString("agency_id"))
        .put("jobs", JSONArray().put(JSONObject().put("name", "Ana").put("phone", "+38761000111")
            .put("message", "Registracija ističe").put("registration_expiry", "2030-01-01"))))

    private fun state(agency: JSONObject, host: String = PcControl.CENTRAL) =
        PcControl.get("/pc/state?agency_id=${agency.getString("agency_id")}", host)

    /**
     * True once the PC state shows a nonzero heartbeat count, found as a leading digit from 1 to 9
     * after the heartbeats key in the JSON text.
     */
    private fun pinged(agency: JSONObject) = Regex("\"heartbeats\":[1-9]").containsMatchIn(state(agency).toString())

    private fun work(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()

    /** BackgroundReception.start asks for the service; Android then creates and starts it. */
    private fun startReception(): InboxReceiveService {
        BackgroundReception.start(app)
        val intent = shadowOf(app).nextStartedService
        // BackgroundReception must have asked for InboxReceiveService. The service is then built
        // from that same intent, so its extras reach startCommand.
        assertEquals(InboxReceiveService::class.java.name, intent.component!!.className)
        return Robolectric.buildService(InboxReceiveService::class.java, intent).also { service = it }.create().startCommand(0, 1).get()
    }

    @Test
    fun jobArrivingWithoutTheAppBecomesNotificationThatOpensMessages() {
        val agency = pairedAgency()
        job(agency)
        val running = shadowOf(startReception())
        // The foreground notification has id 102, with Zaustavi as its first action. The job
        // notification checked next has id 101.
        assertEquals(102, running.lastForegroundNotificationId)
        assertEquals("Zaustavi", running.lastForegroundNotification.actions[0].title)
        waitFor { notices.getNotification(101) != null }
        assertTrue(pinged(agency))
        val open = shadowOf(notices.getNotification(101).contentIntent).savedIntent
        val activity = Robolectric.buildActivity(MainActivity::class.java, open).setup().get()
        // The job notification's intent is expected to open MainActivity on the Poruke tab.
        waitFor { "Sva historija" in texts(activity) } // the Poruke tab
    }

    @Test
    fun internetFailureBacksOffAndStopTurnsReceptionOff() {
        pairedAgency()
        BackgroundReception.schedule(app)
        PcControl.post("/pc/outage", JSONObject().put("on", true))
        startReception()
        // With the outage on, the service records background_error in preferences.
        waitFor { prefs.contains("background_error") }
        PcControl.post("/pc/outage", JSONObject().put("on", false))
        // One real second plus idling the main looper does not bring the retry. Advancing the
        // looper 8 seconds does, and the error is then cleared.
        Thread.sleep(1_000)
        idle()
        assertTrue("no retry before the back-off delay", prefs.contains("background_error"))
        shadowOf(Looper.getMainLooper()).idleFor(8, TimeUnit.SECONDS)
        waitFor { !prefs.contains("background_error") }
        // The stop action turns reception off in preferences, finishes the unique notify work and
        // stops the service itself.
        service!!.withIntent(Intent().setAction("stop")).startCommand(0, 2)
        assertFalse(prefs.getBoolean("central_background_receive", true))
        assertTrue(work("autoregsms-notify").all { it.state.isFinished })
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
    }

    @Test
    fun periodicWorkerPingsAndSyncs() {
        val agency = pairedAgency()
        job(agency)
        BackgroundReception.schedule(app)
        // The scheduled work alone pings and syncs, so the job becomes ready without the service
        // running.
        waitFor { SmsHistory.ready(app).length() == 1 }
        assertTrue(pinged(agency))
    }

    @Test
    fun bootAndUpdateRestartReception() {
        pairedAgency()
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            // Cancelling first means the assertion below proves that the broadcast enqueued the
            // work again. result.get waits until the cancel has finished.
            WorkManager.getInstance(app).cancelUniqueWork("autoregsms-notify").result.get()
            app.sendBroadcast(Intent(action))
            idle()
            assertEquals(InboxReceiveService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
            assertTrue(action, work("autoregsms-notify").any { !it.state.isFinished })
        }
    }

    @Test
    fun finishedSmsResultIsReportedByTheWorker() {
        val agency = pairedAgency()
        job(agency)
        val id = MobileInbox.sync(app, false).getJSONObject(0).getInt("id")
        SmsHistory.reserve(app, SmsJob(id, "Ana", "+38761000111", "2030-01-01", "Registracija ističe"))
        CentralApi.claim(app, id)
        val sent = Intent(app, SmsResultReceiver::class.java).setAction("ba.izeta.autoregsms.ACTION_SMS_SENT")
            .putExtra("jobId", id).putExtra("part", 0).putExtra("event_id", SmsHistory.begin(app, id, 1))
        // Delivers RESULT_OK to SmsResultReceiver for part 0, carrying the event id from begin, as
        // the sent callback would after reserve and claim.
        PendingIntent.getBroadcast(app, 0, sent, PendingIntent.FLAG_IMMUTABLE).send(app, Activity.RESULT_OK, null)
        waitFor { state(agency).getJSONArray("jobs").getJSONObject(0).getString("status") == "sent" }
        // The result is expected to reach the PC through the autoregsms-results unique work.
        assertTrue(work("autoregsms-results").isNotEmpty())
    }

    @Test
    fun pushTokenIsUploadedAndPushedBatchIsSynced() {
        val agency = PcControl.post("/pc/agency", JSONObject().put("name", "Cloudflare agencija"))
        val cf = PcControl.CLOUDFLARE
        // Pairs through the worker host, so the token upload and the pushed batch are read from
        // that host's state.
        CentralApi.connectBoundQr(app, PcControl.post("/pc/pair-qr", JSONObject().put("agency_id", agency.getString("agency_id")), cf))
        val push = Robolectric.buildService(CloudflarePushService::class.java).create().get()
        push.onNewToken("fcm-token-1")
        // Also waits until every cloudflare-push work item has finished before the batch is
        // posted.
        waitFor { state(agency, cf).toString().contains("\"fcm_token\":\"fcm-token-1\"") && work("cloudflare-push").all { it.state.isFinished } }
        val batch = PcControl.post("/pc/batch", JSONObject().put("agency_id", agency.getString("agency_id")).put("messages",
            JSONArray().put(JSONObject().put("phone", "+38761000222").put("text", "Rok ističe").put("name", "Emir"))), cf)
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS) // the push comes later than the last sync
        // The push carries only the batch id. The message reaching the ready list shows that
        // handling the push synced the inbox.
        push.onMessageReceived(RemoteMessage.Builder("x@fcm.googleapis.com").addData("batch_id", batch.getString("batch_id")).build())
        waitFor { SmsHistory.ready(app).length() == 1 }
    }

    @Test
    fun startMigratesTheOldTestIdentityOnce() {
        fun old(device: String) = app.getSharedPreferences("cloudflare", 0).edit()
            .putString("token", "t").putString("device", device).putString("agency", "a").commit()
        old("old-device")
        // Removing the flag makes this onCreate behave like the first start after an update.
        prefs.edit().remove("cf_test_identity_migration_done").commit() // as before the updated app's first start
        app.onCreate()
        // The migration points the config at CloudflareProtocol.BASE and removes the old device
        // entry.
        assertEquals(CloudflareProtocol.BASE, CentralApi.config(app).getString("url"))
        assertNull(app.getSharedPreferences("cloudflare", 0).getString("device", null))
        // A second old identity is left alone now that the flag is set, so no device becomes
        // active.
        old("other")
        prefs.edit().remove("central_device").commit()
        app.onCreate()
        assertEquals("", CentralApi.activeDevice(app))
    }

    @Test
    fun agencyLanguageSwitchesTheScreens() {
        val agency = pairedAgency(JSONObject().put("name", "Agency").put("language", "en"))
        CentralApi.waitForInbox(app)
        // waitForInbox applies the agency's language before the screen is built.
        assertEquals("en", UiLanguage.language)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { texts(activity).let { "Home" in it && "Messages" in it } }
        // An unknown language code from the PC is ignored, and English stays.
        PcControl.post("/pc/agency", JSONObject().put("agency_id", agency.getString("agency_id")).put("language", "xx"))
        CentralApi.ping(app)
        assertEquals("en", UiLanguage.language)
    }

    @Test
    fun receptionRules() {
        // Only the first case is allowed. A true first flag, a false second or third flag, or a
        // blank device each refuse, while an empty last argument does not.
        assertTrue(ReceptionPolicy.allowed(false, true, true, "d", ""))
        assertFalse(ReceptionPolicy.allowed(true, true, true, "d", "t"))
        assertFalse(ReceptionPolicy.allowed(false, false, true, "d", "t"))
        assertFalse(ReceptionPolicy.allowed(false, true, false, "d", "t"))
        assertFalse(ReceptionPolicy.allowed(false, true, true, " ", "t"))
        // API 34 and up expects the remote messaging type, API 29 to 33 data sync, and API 28 no
        // type at all.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING, ReceptionPolicy.serviceType(34))
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, ReceptionPolicy.serviceType(33))
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, ReceptionPolicy.serviceType(29))
        assertEquals(0, ReceptionPolicy.serviceType(28))
        // Android refuses startForeground with a type the manifest does not declare for the service.
        val declared = app.packageManager.getServiceInfo(ComponentName(app, InboxReceiveService::class.java), 0).foregroundServiceType
        // Masking the declared types with each expected type must give that type back, which
        // proves the manifest declares it for the service.
        for (sdk in 29..35) assertEquals(ReceptionPolicy.serviceType(sdk), declared and ReceptionPolicy.serviceType(sdk))
        // The delay starts at 5000 ms and doubles per attempt. Attempt 3 gives 5000 × 8 = 40000,
        // attempt 6 would give 320000 and is capped at 300000, and a negative attempt counts as 0.
        assertEquals(5_000, ReconnectPolicy.delay(0, jitter = 1.0))
        assertEquals(40_000, ReconnectPolicy.delay(3, jitter = 1.0))
        assertEquals(300_000, ReconnectPolicy.delay(6, jitter = 1.0))
        assertEquals(300_000, ReconnectPolicy.delay(60, jitter = 1.2))
        assertEquals(5_000, ReconnectPolicy.delay(-2, jitter = 1.0))
        // Jitter is held within 0.8 to 1.2. A jitter of 5.0 gives 40000 × 1.2 = 48000, and 0.0
        // gives 5000 × 0.8 = 4000. With base 3000 and cap 60000, attempt 1 gives 6000. With random
        // jitter, attempt 2 stays within 16000 to 24000.
        assertEquals(48_000, ReconnectPolicy.delay(3, jitter = 5.0))
        assertEquals(4_000, ReconnectPolicy.delay(0, jitter = 0.0))
        assertEquals(6_000, ReconnectPolicy.delay(1, 3_000, 60_000, 1.0))
        repeat(100) { assertTrue(ReconnectPolicy.delay(2) in 16_000..24_000) }
    }

    @Test
    fun languageRulesAndTemplates() {
        val cfg = JSONObject().put("paired", true).put("agency_id", "a").put("device_id", "d")
        fun lang(agency: String, language: String) = JSONObject().put("agency_id", agency).put("language", language)
        // A language is accepted only for a paired config of the same agency, and only for a known
        // code.
        assertEquals("en", LanguageProtocol.accepted(cfg, lang("a", "en")))
        assertNull(LanguageProtocol.accepted(cfg, lang("a", "xx")))
        assertNull(LanguageProtocol.accepted(cfg, lang("b", "en")))
        assertNull(LanguageProtocol.accepted(JSONObject(cfg.toString()).put("paired", false), lang("a", "en")))
        assertNull(LanguageProtocol.accepted(JSONObject().put("paired", true), lang("", "en")))
        // Stores cfg as the active device's config, so receive sees a paired phone.
        prefs.edit().putString("central_device", "d").putString("central_config_d", cfg.toString()).commit()
        UiLanguage.initialize(app)
        UiLanguage.receive(app, cfg, lang("a", "en"))
        // ui() translates by pattern, keeping leading and trailing spaces, newlines and numbers.
        // Unknown text is returned unchanged.
        assertEquals("  Home\n", ui("  Početna\n"))
        assertEquals("12 messages", ui("12 poruka"))
        assertEquals("Send (3)", ui("Pošalji (3)"))
        assertEquals("Ana Kovač (5 days)", ui("Ana Kovač (5 dana)"))
        assertEquals(" for 2\n3 clients ", ui(" za 2\n3 klijenata "))
        assertEquals("Nepoznat tekst", ui("Nepoznat tekst"))
    }
}
