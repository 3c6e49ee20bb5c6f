/*
 * Plays the PC and the camera around DocumentScannerActivity. A control call opens a scan request,
 * and ScannerRequests.check raises a notification whose intent starts the activity. The test fakes
 * the camera by writing a JPEG to the file the activity asked for and answering with RESULT_OK.
 * The activity then checks the photo's size and text, and either uploads it and finishes, or keeps
 * it in scanner-outbox when the upload fails, sending it along with the next shot. The last two
 * tests call DocumentScanProtocol and PendingScanStore directly to pin their limits.
 */
package ba.izeta.autoregsms

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.io.File
import java.time.Duration
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** Issue 4: the PC's scan request, the camera, the checks, the outbox and the upload. */
class DocumentScannerTest : AppTest() {
    /**
     * Set by request() and read by uploads(), so uploads() only gives the current test's agency
     * after request() has run.
     */
    private var agency = ""
    private val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Lists the outbox file names in sorted order, or an empty list when the folder does not
     * exist. A kept scan shows up here as a .json entry.
     */
    private val outbox get() = File(app.filesDir, "scanner-outbox").list().orEmpty().sorted()
    private fun uploads() = PcControl.get("/pc/state?agency_id=$agency").getJSONArray("uploads")

    /** Pairs with an agency whose scanner module is on and returns the PC's new scan request. */
    private fun request(): String {
        agency = pairedAgency(JSONObject().put("name", "Skener").put("modules", JSONObject().put("renewals", true)))
            .getString("agency_id")
        CentralApi.ping(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Pinging and granting CAMERA come before the request, so they are in place before any
        // activity opens. The returned id is the one the upload is expected to echo.
        return PcControl.post("/pc/scanner-request", JSONObject().put("agency_id", agency)).getString("id")
    }

    private fun open(intent: Intent = Intent(app, DocumentScannerActivity::class.java)) =
        Robolectric.buildActivity(DocumentScannerActivity::class.java, intent).setup().get()

    /** Plays the camera: the photo goes into the file the activity asked for, then RESULT_OK. */
    private fun shoot(a: Activity, photo: Bitmap) {
        // The activity must already have launched the camera for a result. The test takes that
        // launch and answers it.
        val asked = shadowOf(a).nextStartedActivityForResult
        // Writes the photo to cacheDir/scanner/page.jpg, which is where the activity reads it back
        // after the camera result.
        File(a.cacheDir, "scanner/page.jpg").outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent())
    }

    /**
     * At 1400 by 1980 pixels the page passes the size rule pinned in scanProtocolRules (950 by
     * 1400 in either orientation), so only the text decides whether it is accepted. With no lines
     * it is a blank white page.
     */
    private fun page(vararg lines: String) = Bitmap.createBitmap(1400, 1980, Bitmap.Config.ARGB_8888).apply {
        val canvas = Canvas(this)
        canvas.drawColor(Color.WHITE)
        val paint = Paint().apply { textSize = 52f; isAntiAlias = true }
        lines.forEachIndexed { i, line -> canvas.drawText(line, 130f, 320f + i * 100, paint) }
    }

    private val document = page(
        "POTVRDA O REGISTRACIJI VOZILA", "Vlasnik: Amra Hodzic, Sarajevo", "Registarska oznaka: A12-B-345",
        "Marka i tip: Volkswagen Golf", "Datum izdavanja: 16.12.2025", "Vazi do: 16.12.2026",
    )

    @Test
    fun pcRequestNotifiesAndTheScannedPageReachesThePc() {
        val id = request()
        // Robolectric restarts the clock each test while ScannerRequests' poll deadline lives on.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis()))
        ScannerRequests.check(app)
        // Notification 901 carries the request. Its content intent is replayed below to open the
        // activity as a tap would.
        val open = shadowOf(notes.getNotification(901).contentIntent).savedIntent
        assertEquals(DocumentScannerActivity::class.java.name, open.component?.className)
        // Turning the scanner preference off is expected to withdraw notification 901 at once.
        ScannerPreference.setEnabled(app, false)
        assertNull(notes.getNotification(901))
        ScannerPreference.setEnabled(app, true)
        val a = open(open)
        shoot(a, document)
        waitFor(90) { a.isFinishing }
        val upload = uploads().getJSONObject(0)
        // The upload reuses the request id as its own id and also names it as its request.
        assertEquals(listOf(id, id), listOf(upload.getString("id"), upload.getString("request")))
        assertEquals(listOf<String>(), outbox)
        assertNull(notes.getNotification(901))
        // The handled request id is stored per active device, under a key built from the device
        // id.
        assertEquals(id, app.getSharedPreferences("autoreg", 0).getString("scanner_request_${CentralApi.activeDevice(app)}", ""))
    }

    @Test
    fun tooSmallAndBlankPhotosAreRefused() {
        request()
        val a = open()
        // At 900 by 1300 the photo falls short of 950 by 1400, so it is refused on size before any
        // text check.
        shoot(a, Bitmap.createBitmap(900, 1300, Bitmap.Config.ARGB_8888))
        waitFor { texts(a).any { it.startsWith("Premala rezolucija (900 × 1300).") } }
        click(a, "Uslikaj")
        // A blank white page meets the size rule but fails the readability rule.
        shoot(a, page())
        waitFor(90) { "Tekst nije dovoljno čitljiv. Poravnaj dokument, izoštri i poboljšaj svjetlo." in texts(a) }
        assertEquals(0, uploads().length())
        assertEquals(listOf<String>(), outbox)
        assertFalse(a.isFinishing)
    }

    @Test
    fun aScanThatFailsToUploadStaysAndGoesUpOnTheNextTry() {
        request()
        val a = open()
        PcControl.post("/pc/outage", JSONObject().put("on", true))
        try {
            shoot(a, document)
            // With the outage on, the scan is kept for a later try. The finally block turns the
            // outage off even if the wait fails.
            waitFor(90) { "Snimak je sačuvan i bit će poslan pri sljedećem pokušaju." in texts(a) }
        } finally {
            PcControl.post("/pc/outage", JSONObject().put("on", false))
        }
        // The outbox .json name is the kept scan's id, which must appear among the uploads after
        // the next shot.
        val kept = outbox.first { it.endsWith(".json") }.removeSuffix(".json")
        assertEquals(0, uploads().length())
        click(a, "Uslikaj")
        shoot(a, document)
        waitFor(90) { a.isFinishing }
        val ids = uploads().let { u -> List(u.length()) { u.getJSONObject(it).getString("id") } }
        // The next good shot uploads both the new scan and the kept one, leaving exactly two
        // uploads and an empty outbox.
        assertTrue(ids.toString(), ids.size == 2 && kept in ids)
        assertEquals(listOf<String>(), outbox)
    }

    @Test
    fun scanProtocolRules() {
        // A longer side of 9000 has to be halved twice to come within 4200, giving 4. A side of
        // 4200 already fits, giving 1. A side of 4201 needs one halving, giving 2.
        assertEquals(listOf(4, 1, 2), listOf(DocumentScanProtocol.sampleSize(9000, 6000, 4200),
            DocumentScanProtocol.sampleSize(4200, 10, 4200), DocumentScanProtocol.sampleSize(10, 4201, 4200)))
        // The shorter side must be at least 950 and the longer at least 1400, in either
        // orientation. A side of 949 or 1399 fails.
        assertEquals(listOf(true, true, false, false), listOf(950 to 1400, 1400 to 950, 949 to 1400, 1000 to 1399)
            .map { DocumentScanProtocol.adequateDimensions(it.first, it.second) })
        assertEquals(listOf(true, false, false), listOf(140.5 to 2.5, 140.0 to 9.0, 900.0 to 2.0)
            .map { DocumentScanProtocol.adequateContrast(it.first, it.second) })
        // The text must be long enough and hold a date with a four-digit year. With 110 filler
        // characters and a full date it passes. A two-digit year fails, and so do only 102 filler
        // characters, even with a full date.
        val filler = "x".repeat(110)
        assertEquals(listOf(true, true, false, false), listOf("$filler Vrijedi 1 / 2 / 2026", "$filler Datum 16.12.2026",
            "$filler Datum 16.12.26 -----", "${filler.take(102)} Datum 16.12.2026").map(DocumentScanProtocol::readableText))
        val id = UUID.randomUUID().toString()
        // A size of 2_000_000 is accepted as the upper bound. The loop below shows that 2_000_001
        // is refused.
        val body = DocumentScanProtocol.payload(id, "d1", "d1", "/9j/", 2_000_000)
        assertEquals(listOf(id, "/9j/"), listOf(body.getString("id"), body.getString("image")))
        assertTrue(body.getString("name").startsWith("Izvod-"))
        // When the paired device id and the current device id differ, the call fails with a
        // message asking the user to scan again.
        val moved = assertThrows(IllegalArgumentException::class.java) { DocumentScanProtocol.payload(id, "d1", "d2", "/9j/", 9) }
        assertEquals("Veza s agencijom se promijenila. Ponovi snimanje.", moved.message)
        // Each of these throws: an empty device, an id that is not a UUID, an empty image with
        // size 0, and an image over the size limit.
        for (bad in listOf({ DocumentScanProtocol.payload(id, "", "", "/9j/", 9) }, { DocumentScanProtocol.payload("1", "d1", "d1", "/9j/", 9) },
            { DocumentScanProtocol.payload(id, "d1", "d1", "", 0) }, { DocumentScanProtocol.payload(id, "d1", "d1", "/9j/", 2_000_001) }))
            assertThrows(IllegalArgumentException::class.java) { bad() }
    }

    @Test
    fun pendingScanStoreRules() {
        val folder = File(app.filesDir, "store")
        val store = PendingScanStore(folder)
        val photo = File(app.cacheDir, "p.jpg").apply { writeText("jpeg") }
        val (a, b, c) = List(3) { UUID.randomUUID().toString() }
        // An id that climbs out of the folder and a blank device are both refused.
        for (bad in listOf({ store.add(photo, "../../x", "d1", "n") }, { store.add(photo, a, " ", "n") }))
            assertThrows(IllegalArgumentException::class.java) { bad() }
        val kept = store.add(photo, a, "d1", "n.jpg")
        store.add(photo, b, "d2", "n.jpg")
        store.add(photo, c, "d1", "n.jpg")
        // Deleting c's image makes its record unloadable, so load leaves it out.
        File(folder, "$c.jpg").delete()
        // A second record naming a's id under another file name, and a record of broken JSON, are
        // both absent from what load returns.
        File(folder, "${UUID.randomUUID()}.json").writeText(JSONObject().put("id", a).put("device", "d1").put("name", "x").toString())
        File(folder, "${UUID.randomUUID()}.json").writeText("{")
        assertEquals(listOf(kept), store.load("d1"))
        assertEquals("jpeg", kept.file.readText())
        assertEquals(listOf<PendingScan>(), store.load(""))
        // Removal is refused when the entry's file is not the one the store holds.
        assertThrows(IllegalArgumentException::class.java) { store.remove(kept.copy(file = photo)) }
        store.remove(kept)
        assertEquals(listOf<PendingScan>(), store.load("d1"))
        assertEquals(1, store.load("d2").size)
    }
}
