/*
 * Follows one pair of messages end to end through the Cloudflare worker host. The test creates an
 * agency on the central host and pairs the phone with a QR the worker issues. It then posts a demo
 * batch and a real batch, syncs both into the inbox, claims and sends the real one, and reads the
 * agency state back. The order of steps matters: reserve comes before claim, both results share
 * one begin event, and flush runs after windows-seen, so the final checks see the reports.
 */
package ba.izeta.autoregsms

import android.app.Activity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 12: the Cloudflare dev worker path, from its pairing QR to receipts, delivery and the PC's status. */
class CloudflarePathTest : AppTest() {
    /**
     * Sends a control POST to the worker host instead of the default central host. The pairing,
     * the batches and the windows-seen call all go through this helper.
     */
    private fun worker(path: String, body: JSONObject) = PcControl.post(path, body, PcControl.CLOUDFLARE)

    @Test
    fun pairsReceivesBatchesClaimsAndReportsThroughTheWorker() {
        val agency = JSONObject().put("agency_id", PcControl.post("/pc/agency", JSONObject().put("name", "CF Test")
            .put("modules", JSONObject().put("registration_review", true))).getString("agency_id"))
        CentralApi.connectBoundQr(app, worker("/pc/pair-qr", agency))
        assertTrue(CentralApi.ping(app).getBoolean("ok"))
        assertTrue(app.getSharedPreferences("autoreg", 0).getBoolean("server_review_enabled", false))
        // Before the PC has been reported as seen, the connection check is expected to be false.
        // The final assertion expects true once windows-seen and the flush have run.
        assertFalse(CentralApi.checkConnection(app))
        fun batch(demo: Boolean) = worker("/pc/batch", JSONObject(agency.toString()).put("demo", demo).put("messages", JSONArray()
            .put(JSONObject().put("phone", "+38761300312").put("text", "Poruka").put("name", "Demo $demo")))).getJSONArray("ids").getString(0)
        val demo = batch(true)
        val real = batch(false)
        // Maps each synced row's global id, which is the batch id string, to the local numeric id
        // that claim and SmsHistory take.
        val ready = MobileInbox.sync(app).let { rows -> (0 until rows.length()).associate { rows.getJSONObject(it).let { r -> r.getString("global_id") to r.getInt("id") } } }
        assertEquals(setOf(demo, real), ready.keys)
        // A demo batch syncs like a real one, but claiming it returns no claimed rows.
        assertEquals(0, CentralApi.claim(app, ready.getValue(demo)).getJSONArray("claimed").length())
        val id = ready.getValue(real)
        assertTrue(SmsHistory.reserve(app, SmsJob(id, "Demo false", "+38761300312", "", "Poruka")))
        assertEquals(1, CentralApi.claim(app, id).getJSONArray("claimed").length())
        val event = SmsHistory.begin(app, id, 1)
        // The call with false should produce the report of kind result, and the call with true the
        // report of kind delivery, in that order, as the final assertion expects.
        SmsHistory.result(app, id, 0, Activity.RESULT_OK, false, event)
        SmsHistory.result(app, id, 0, Activity.RESULT_OK, true, event)
        worker("/pc/windows-seen", agency)
        SmsHistory.flush(app)
        val state = PcControl.get("/pc/state?agency_id=${agency.getString("agency_id")}")
        val message = (0 until 2).map { state.getJSONArray("batches").getJSONObject(it).getJSONArray("messages").getJSONObject(0) }.single { it.getString("id") == real }
        assertEquals(listOf("sent", "delivered", "result,delivery"), listOf(message.getString("status"), message.getString("delivery_status"),
            (0 until 2).joinToString(",") { message.getJSONArray("reports").getJSONObject(it).getString("kind") }))
        // The report cleared the worker's caches, so the PC's status is read anew.
        assertTrue(CentralApi.checkConnection(app))
    }
}
