/*
 * Tests four sync helpers with hand-built JSON, using lambdas that play the server so each rule
 * can be hit with exact inputs. ChangeFeedProtocol is checked on how a stored position is
 * validated and how each page advances it. InboxPageReader and ReceiptBatchProtocol get fake fetch
 * or post functions whose calls are recorded. SmsHistory is driven through reserve, begin, result,
 * flush and mergeRemote in sequence against the app's storage.
 */
package ba.izeta.autoregsms

import android.app.Activity.RESULT_OK
import java.util.Collections
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the central sync and sending rest on: feed positions, inbox paging, receipt batches, the local ledger. */
class SyncRulesTest : AppTest() {
    /**
     * A fixed clock value in milliseconds, passed in explicitly so the staleness checks do not
     * depend on the real time.
     */
    private val now = 1_000_000_000_000L
    private val epoch = UUID.randomUUID().toString()
    private val cfg = JSONObject().put("agency_id", "a").put("device_id", "d").put("url", "https://sms.agency.example")
    private fun ids(rows: JSONArray) = (0 until rows.length()).map { rows.getJSONObject(it).getString("id") }

    @Test
    fun changeFeedStateFallsBackToASnapshotAndNextRefusesBadPages() {
        val good = ChangeFeedProtocol.initial(cfg).put("revision", 5).put("epoch", epoch).put("snapshot", false).put("verified_at", now)
        // Each variant starts from a fresh copy of good, made by a round trip through toString, so
        // no change leaks into the next case.
        fun state(change: JSONObject.() -> Unit) = ChangeFeedProtocol.state(cfg, JSONObject(good.toString()).apply(change).toString(), now)
        assertEquals(5L, state {}.getLong("revision"))
        // Five corrupt states, and each must reset the revision to 0: another device, a null
        // epoch, until 3 below revision 5, an epoch that is not a UUID, and a negative revision.
        listOf<JSONObject.() -> Unit>({ put("device_id", "x") }, { put("epoch", JSONObject.NULL) }, { put("until", 3) },
            { put("epoch", "x") }, { put("revision", -1) }).forEach { assertEquals(0L, state(it).getLong("revision")) }
        // A state verified exactly VERIFY_MS ago already counts as stale. It restarts at revision
        // 0 as a snapshot but keeps its epoch.
        val stale = state { put("verified_at", now - ChangeFeedProtocol.VERIFY_MS) }
        assertEquals(listOf(0L, epoch, true), listOf(stale.getLong("revision"), stale.getString("epoch"), stale.getBoolean("snapshot")))

        fun job(revision: Int) = JSONObject().put("id", UUID.randomUUID().toString()).put("sync_revision", revision)
        // Every page reports head 10, so a snapshot has to end there.
        fun page(after: Int, next: Int, more: Boolean, vararg jobs: JSONObject) = JSONObject().put("agency_id", "a").put("device_id", "d")
            .put("epoch", epoch).put("after", after).put("next_after", next).put("head", 10).put("has_more", more).put("jobs", JSONArray(jobs.toList()))
        val start = ChangeFeedProtocol.initial(cfg)
        // The first page goes from 0 to 7 with more to come, so the position moves to 7 and until
        // is pinned to head 10 while the snapshot continues.
        val mid = ChangeFeedProtocol.next(cfg, start, page(0, 7, true, job(3), job(7)), now)
        assertEquals(listOf(7L, 10L, true), listOf(mid.getLong("revision"), mid.getLong("until"), mid.getBoolean("snapshot")))
        // The last page reaches 10 with nothing more. That clears until, ends the snapshot and
        // stamps verified_at with now.
        val end = ChangeFeedProtocol.next(cfg, mid, page(7, 10, false, job(9)), now)
        assertEquals(listOf(10L, true, false, now), listOf(end.getLong("revision"), end.isNull("until"), end.getBoolean("snapshot"), end.getLong("verified_at")))
        // Seven pages that must be refused: a wrong device, an epoch changed mid-snapshot, after 1
        // where the state is at 0, jobs out of order (5 then 3), job 8 beyond next_after 7,
        // next_after 0 that makes no progress, and a final page whose next_after 7 stops short of
        // head 10.
        listOf(start to page(0, 7, true, job(3)).put("device_id", "x"), mid to page(7, 10, false).put("epoch", UUID.randomUUID().toString()),
            start to page(1, 7, true, job(3)), start to page(0, 7, true, job(5), job(3)), start to page(0, 7, true, job(8)),
            start to page(0, 0, true), start to page(0, 7, false, job(3)))
            .forEach { (from, bad) -> assertThrows(IllegalStateException::class.java) { ChangeFeedProtocol.next(cfg, from, bad, now) } }
    }

    @Test
    fun inboxPagesEveryRangeOnceAndStopsOnACursorThatDoesNotAdvance() {
        val known = List(450) { UUID.randomUUID().toString() }.sorted()
        // Synchronized lists keep the records consistent if read calls the lambdas from more than
        // one thread.
        val starts = Collections.synchronizedList(mutableListOf<String>())
        val consumed = Collections.synchronizedList(mutableListOf<String>())
        // The extra entry is not a UUID, yet the assertions expect exactly the 450 known ids back.
        val all = InboxPageReader.read(known + "not-an-id", { after ->
            starts += after
            // The fake server returns ids above the cursor, 150 per page. When more remain, the
            // next cursor is the page's 150th id.
            val rest = known.filter { it > after }
            JSONObject().put("jobs", JSONArray(rest.take(150).map { JSONObject().put("id", it) }))
                .put("next_cursor", if (rest.size > 150) rest[149] else JSONObject.NULL)
        }) { consumed += ids(it) }
        assertEquals(known, ids(all).sorted())
        assertEquals(known, consumed.sorted())
        // Ranges are expected to begin at the empty cursor and at known[199] and known[399]. A
        // single range from "" would have asked after known[149] next.
        assertTrue(starts.containsAll(listOf("", known[199], known[399])))
        assertThrows(IllegalStateException::class.java) {
            // A server that keeps returning no jobs with the same cursor "a" must end in an
            // exception, not an endless loop.
            InboxPageReader.read(emptyList(), { JSONObject().put("jobs", JSONArray()).put("next_cursor", "a") }) {}
        }
    }

    @Test
    fun receiptBatchesMustBeConfirmedWholeAndFallBackToSingleReceiptsOn404() {
        val rows = List(150) { JSONObject().put("id", "j$it").put("payload_hash", "h$it") }
        val calls = mutableListOf<String>()
        // This fake server confirms every receipt it is sent. The 150 rows are expected to take
        // two batch calls.
        ReceiptBatchProtocol.confirm(rows) { path, body, _ -> calls += path; JSONObject().put("received", JSONArray(ids(body.getJSONArray("receipts")))) }
        assertEquals(listOf("/v1/receipts/batch", "/v1/receipts/batch"), calls)
        // Confirming only j0 of two rows counts as a failure; a batch must be confirmed whole.
        assertThrows(IllegalStateException::class.java) { ReceiptBatchProtocol.confirm(rows.take(2)) { _, _, _ -> JSONObject().put("received", JSONArray().put("j0")) } }
        calls.clear()
        // A 404 on the batch route switches to one POST per job, each with its payload_hash and an
        // idempotency key of the form id:receipt.
        ReceiptBatchProtocol.confirm(rows.take(2)) { path, body, key ->
            if (path.endsWith("batch")) throw InternetFailure("http_404", "", 404)
            calls += "$path ${body.getString("payload_hash")} $key"; JSONObject()
        }
        assertEquals(listOf("/v1/jobs/j0/receipt h0 j0:receipt", "/v1/jobs/j1/receipt h1 j1:receipt"), calls)
        // A 500 is not absorbed: the InternetFailure surfaces with its status intact.
        val failure = runCatching { ReceiptBatchProtocol.confirm(rows.take(1)) { _, _, _ -> throw InternetFailure("http_500", "", 500) } }
        assertEquals(500, (failure.exceptionOrNull() as InternetFailure).status)
    }

    @Test
    fun historyReservesOnceCompletesOverPartsAndMergeKeepsLocalResults() {
        fun remote(id: Int, status: String) = JSONObject().put("id", id).put("origin", "internet").put("central_device", "d")
            .put("full_name", "N$id").put("phone", "1").put("expiry", "2030-01-01").put("message", "m").put("status", status)
        fun row(id: Int) = SmsHistory.rows(app).first { it.getInt("id") == id }
        // Ids in the set stay prepared; -3 below, merged with an empty set, shows as unavailable
        // instead.
        SmsHistory.mergeRemote(app, JSONArray().put(remote(-1, "prepared")).put(remote(-2, "prepared")), setOf(-1, -2), "d")
        val job = SmsJob(-1, "N-1", "1", "2030-01-01", "m", "registration", "")
        assertTrue(SmsHistory.reserve(app, job))
        // A second reserve of the same job is refused.
        assertFalse(SmsHistory.reserve(app, job))
        val event = SmsHistory.begin(app, -1, 2)
        // Worked sequence for two parts: part 0 completes nothing, a repeated part 0 counts again
        // for nothing, part 2 is out of range, and part 1 with the stale event "old" is ignored.
        // Only part 1 with the live event finishes the send.
        assertEquals(listOf(false, false, false, false, true), listOf(0 to event, 0 to event, 2 to event, 1 to "old", 1 to event)
            .map { (part, id) -> SmsHistory.result(app, -1, part, RESULT_OK, false, id) })
        assertEquals(listOf("sent", true), listOf(row(-1).getString("status"), row(-1).getBoolean("report_pending")))
        SmsHistory.reserve(app, job.copy(id = -2))
        // Activity.RESULT_OK is -1, so result code 1 marks the only part as failed.
        SmsHistory.result(app, -2, 0, 1, false, SmsHistory.begin(app, -2, 1))
        assertEquals("failed", row(-2).getString("status"))

        // A remote "unknown" status must not override the local "sent".
        SmsHistory.mergeRemote(app, JSONArray().put(remote(-1, "unknown")), emptySet(), "d")
        assertEquals(listOf("sent", true), listOf(row(-1).getString("status"), row(-1).getBoolean("report_pending")))
        // Flushing with a no-op sender lets the next merge clear report_pending while keeping
        // "sent".
        SmsHistory.flush(app) { _, _ -> }
        SmsHistory.mergeRemote(app, JSONArray().put(remote(-1, "prepared")), setOf(-1), "d")
        assertEquals(listOf("sent", false), listOf(row(-1).getString("status"), row(-1).getBoolean("report_pending")))
        SmsHistory.mergeRemote(app, JSONArray().put(remote(-3, "prepared")), emptySet(), "d")
        assertEquals("unavailable", row(-3).getString("status"))
        // After detachDevice, merging -3 with its id in the set gives a prepared row that is no
        // longer marked detached.
        SmsHistory.detachDevice(app, "d")
        SmsHistory.mergeRemote(app, JSONArray().put(remote(-3, "prepared")), setOf(-3), "d")
        assertEquals(listOf(false, "prepared"), listOf(row(-3).getBoolean("detached"), row(-3).getString("status")))
    }
}
