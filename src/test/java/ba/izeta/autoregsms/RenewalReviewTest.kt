/*
 * Drives the renewal review screen against the PC control routes. pc() publishes a day's review
 * rows and the reminder time, tab() opens MainActivity on the review tab, and events() reads back
 * what the PC recorded. The decision tests click visible labels and then wait until the phone's
 * outbox count and the PC's event list agree. The reminder test calls RenewalReviewSync.refresh
 * directly and inspects notification 902 through Robolectric's shadow NotificationManager. pc()
 * must run before tab() or events(), because its first call pairs the phone and fills agency.
 */
package ba.izeta.autoregsms

import android.app.Activity
import android.app.NotificationManager
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Issue 5: the review tab, its decisions and outbox, and the daily reminder. */
class RenewalReviewTest : AppTest() {
    /**
     * Empty means not yet paired. JUnit makes a new instance for each test, so each test pairs its
     * own agency on its first pc() call.
     */
    private var agency = ""
    /**
     * Captured once per test, so every date the test builds and compares comes from the same day.
     */
    private val today = LocalDate.now()

    /**
     * A review row whose source_expiry and due are both the given date. Status defaults to pending
     * and ask_after to empty; the reminder test varies each of these.
     */
    private fun row(id: Int, name: String, due: LocalDate = today, status: String = "pending", askAfter: String = "") =
        JSONObject().put("client_id", id).put("full_name", name).put("source_expiry", due.toString())
            .put("due", due.toString()).put("status", status).put("ask_after", askAfter)

    /** The PC's review state; the first call pairs the phone with an agency whose review module is on. */
    private fun pc(time: String, refuse: Int = 0, rows: JSONArray = JSONArray().put(row(1, "Amra Hodžić")).put(row(2, "Edin Kovač"))) {
        // Pairing happens only once per test; later calls only replace the review state for the
        // same agency.
        if (agency.isEmpty()) {
            agency = pairedAgency(JSONObject().put("name", "Obnove").put("modules", JSONObject().put("registration_review", true)))
                .getString("agency_id")
            CentralApi.ping(app)
        }
        // The refuse list names the client ids whose decisions the PC rejects. The default 0
        // matches no row, since the default rows are clients 1 and 2.
        PcControl.post("/pc/reviews", JSONObject().put("agency_id", agency).put("date", today.toString()).put("rows", rows)
            .put("settings", JSONObject().put("enabled", true).put("time", time)).put("refuse", JSONArray().put(refuse)))
    }

    /**
     * Copies the PC's recorded events into a Kotlin list so the tests can sort and destructure
     * them.
     */
    private fun events() = PcControl.get("/pc/state?agency_id=$agency").getJSONArray("events")
        .let { e -> List(e.length()) { e.getJSONObject(it) } }

    private fun shows(a: Activity, text: String) = text in texts(a)

    /**
     * Waits for the second default row's name, so callers only click once both rows are rendered.
     */
    private fun tab(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        click(it, "Obnove")
        waitFor(40) { shows(it, "Edin Kovač") }
    }

    @Test
    fun decisionsFromTheTabReachThePc() {
        pc("23:59")
        val a = tab()
        // The index picks one of the later buttons. The assertions below show it must land on
        // client 2's row, which then takes the 15-minute option.
        click(a, "later", 1)
        click(a, "15")
        click(a, "renewed")
        // Today is chosen first, then the date picker is opened from the label that shows today's
        // date.
        click(a, "Danas")
        click(a, dateHR(today.toString()))
        // Picks day 10 of this month, or day 11 when today is the 10th, so the picked date always
        // differs from today. For example, on the 10th the payload must carry the 11th.
        val day = today.withDayOfMonth(if (today.dayOfMonth == 10) 11 else 10)
        // The picker's day is clicked by its US-locale full label: weekday, month name, day and
        // year.
        click(a, DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.US).format(day))
        click(a, "OK")
        click(a, "Sačuvaj")
        // Both conditions are needed, because an outbox at zero does not by itself show that the
        // PC stored both events.
        waitFor { RenewalReviewSync.pending(a) == 0 && events().size == 2 }
        // Sorting by client id fixes the order: client 1 (renewed) comes first and client 2
        // (later) second.
        val (renewed, later) = events().sortedBy { it.getJSONObject("payload").getInt("client_id") }
        // The new expiry must be exactly one year after the picked registration day.
        assertEquals(listOf(1, "renewed", day.toString(), day.plusYears(1).toString()), listOf("client_id", "status", "registered", "new_expiry").map(renewed.getJSONObject("payload")::get))
        assertEquals(listOf(2, "later", 15), listOf("client_id", "status", "minutes").map(later.getJSONObject("payload")::get))
        // Each event's outer id must equal the event_id inside its payload.
        for (e in listOf(renewed, later)) assertEquals(e.getString("id"), e.getJSONObject("payload").getString("event_id"))
        // Passing the texts as the message prints the whole screen if the pending label is wrong.
        assertTrue(texts(a).toString(), "Na čekanju: 0" in texts(a))
    }

    @Test
    fun offlineDecisionsWaitAndARefusedOneShowsItsError() {
        // refuse = 1 makes the PC reject client 1's decision once it arrives.
        pc("23:59", refuse = 1)
        val a = tab()
        // With the outage on, the decision below has to stay queued on the phone.
        PcControl.post("/pc/outage", JSONObject().put("on", true))
        // The finally block turns the outage off even if the wait fails, so the steps after it do
        // not run against an unavailable server.
        try {
            click(a, "renewed")
            click(a, "Jučer")
            click(a, "Sačuvaj")
            // One pending entry shows that the decision was kept locally rather than dropped.
            waitFor { shows(a, "Na čekanju: 1") }
        } finally {
            PcControl.post("/pc/outage", JSONObject().put("on", false))
        }
        // No event reached the PC while the outage was on.
        assertEquals(listOf<JSONObject>(), events())
        // The tab is left and reopened with the server back, and the refusal message is expected
        // to appear after that.
        click(a, "Početna")
        click(a, "Obnove")
        waitFor { shows(a, "Računar je odbio izmjenu.") }
        // The refused decision still leaves exactly one recorded event, and its registered date
        // must be yesterday.
        val payload = events().single().getJSONObject("payload")
        assertEquals(today.minusDays(1).toString(), payload.getString("registered"))
        // A decision the PC refused no longer counts as pending.
        assertEquals(0, RenewalReviewSync.pending(a))
    }

    @Test
    fun reminderOnceADayOnWeekdaysAfterTheSetTime() {
        val manager = app.getSystemService(NotificationManager::class.java)
        val notes = shadowOf(manager)
        // DayOfWeek runs from Monday to Sunday, so this is true Monday through Friday.
        val weekday = today.dayOfWeek < DayOfWeek.SATURDAY
        // Of the six rows, only A and F are pending, due no later than today and not deferred past
        // now. The note is expected to count exactly those 2.
        val rows = JSONArray().put(row(1, "A")).put(row(2, "B", today.plusDays(1))).put(row(3, "C", status = "renewed"))
            .put(row(4, "D", status = "left")).put(row(5, "E", askAfter = "9999-01-01T00:00")).put(row(6, "F", askAfter = "2000-01-01T00:00"))
        for (time in listOf("23:59", "00:00")) {
            // LocalTime text starts with a fixed-width HH:mm, so comparing the strings follows
            // clock order. As a result 00:00 is always reached, while 23:59 is reached only in the
            // day's last minute.
            val due = weekday && LocalTime.now().toString() >= time
            pc(time, rows = rows)
            RenewalReviewSync.refresh(app, true)
            // 902 is the id the reminder notification is looked up by.
            val note = notes.getNotification(902)
            assertEquals(due, note != null)
            // Checks both the text and that tapping the note carries open_registration_review =
            // true.
            if (due) assertEquals(listOf("Za provjeru obnove: 2 klijenata. Dodirni za pregled.", true), listOf(shadowOf(note).contentText,
                shadowOf(note.contentIntent).savedIntent.getBooleanExtra("open_registration_review", false)))
        }
        // After cancelling, publishing the same state and refreshing again must not bring the note
        // back on the same day.
        manager.cancelAll()
        pc("00:00", rows = rows)
        RenewalReviewSync.refresh(app, true)
        assertNull(notes.getNotification(902))
    }
}
