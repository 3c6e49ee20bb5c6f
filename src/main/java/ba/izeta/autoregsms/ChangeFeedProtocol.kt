/*
 * Keeps and advances the cursor for paging through the server's job-change feed. state restores a
 * saved cursor and falls back to a fresh full pass when the saved one is corrupt or belongs to
 * another agency, device or server. path turns the cursor into a request. next validates each
 * returned page and gives the advanced cursor. After a complete pass, snapshot is cleared. Once
 * VERIFY_MS has passed, state starts a full pass again.
 */
package ba.izeta.autoregsms

import java.time.Instant
import java.util.UUID
import org.json.JSONObject

object ChangeFeedProtocol {
    /**
     * 24 hours, or 86,400,000 ms.
     */
    const val VERIFY_MS = 24 * 3_600_000L

    /**
     * Revision 0 with no epoch or until, and snapshot true, means a full pass from the start.
     */
    fun initial(cfg: JSONObject) = JSONObject()
        .put("agency_id", cfg.getString("agency_id"))
        .put("device_id", cfg.getString("device_id"))
        .put("url", cfg.getString("url"))
        .put("revision", 0L)
        .put("epoch", JSONObject.NULL)
        .put("until", JSONObject.NULL)
        .put("snapshot", true)
        .put("verified_at", 0L)

    fun state(cfg: JSONObject, raw: String?, now: Long = System.currentTimeMillis()): JSONObject {
        val base = initial(cfg)
        val saved = runCatching { JSONObject(raw ?: "{}") }.getOrNull() ?: return base
        // A cursor saved for another agency, device or url is discarded.
        if (listOf("agency_id", "device_id", "url").any { saved.optString(it) != cfg.optString(it) }) return base
        // A positive revision needs an epoch to be meaningful.
        if (saved.optLong("revision", -1) < 0 ||
            (saved.optLong("revision") > 0 && saved.isNull("epoch"))) return base
        if (!saved.isNull("until") && saved.optLong("until", -1) < saved.optLong("revision")) return base
        if (!saved.isNull("epoch") &&
            runCatching { UUID.fromString(saved.getString("epoch")) }.isFailure) return base
        // With verified_at at t and now at t + 86,400,000, the pass restarts from revision 0. The
        // epoch is kept, so a changed server epoch is still rejected by next.
        if (!saved.optBoolean("snapshot", true) &&
            now - saved.optLong("verified_at") >= VERIFY_MS) return base.put("epoch", saved.opt("epoch"))
        return saved
    }

    /**
     * Revision 150, epoch e and until 400 give
     * /v1/job-changes?limit=200&after=150&epoch=e&until=400.
     */
    fun path(state: JSONObject): String =
        "/v1/job-changes?limit=200" +
        "&after=${state.getLong("revision")}" +
        (if (state.isNull("epoch")) "" else "&epoch=${state.getString("epoch")}") +
        (if (!state.isNull("until")) "&until=${state.getLong("until")}" else "")

    fun next(cfg: JSONObject, state: JSONObject, page: JSONObject, now: Long = System.currentTimeMillis()): JSONObject {
        if (listOf("agency_id", "device_id").any { page.getString(it) != cfg.getString(it) })
            error("Change feed scope mismatch")
        val epoch = page.getString("epoch")
        UUID.fromString(epoch)
        // Once an epoch is known, a page from any other epoch is refused.
        if (!state.isNull("epoch") && state.getString("epoch") != epoch) error("Change feed epoch mismatch")
        val after = state.getLong("revision")
        val next = page.getLong("next_after")
        val head = page.getLong("head")
        // The positions must satisfy after equals the cursor and 0 ≤ after ≤ next_after ≤ head.
        check(page.getLong("after") == after && after >= 0L && after <= next && next <= head) { "Invalid change position" }
        val jobs = page.getJSONArray("jobs")
        check(jobs.length() <= 200)
        var last = after
        val seen = linkedSetOf<String>()
        for (i in 0 until jobs.length()) {
            val job = jobs.getJSONObject(i)
            val revision = job.getLong("sync_revision")
            val id = job.getString("id")
            UUID.fromString(id)
            // Revisions must rise strictly within (after, next_after], and each id may appear once
            // per page.
            check(revision > last && revision <= next && seen.add(id)) { "Invalid job changes" }
            last = revision
        }
        val more = page.getBoolean("has_more")
        // A page that claims more must be non-empty and move forward. A final page must reach
        // head.
        check(if (more) jobs.length() > 0 && next > after else next == head)
        // From after 0, a page with next_after 200, head 450 and has_more gives revision 200 with
        // until 450. A final page with next_after 450 gives revision 450 and a null until.
        return JSONObject(state.toString())
            .put("epoch", epoch)
            .put("revision", next)
            .put("until", if (more) head else JSONObject.NULL)
            .also {
                if (!more && state.optBoolean("snapshot", true))
                    it.put("snapshot", false).put("verified_at", now)
            }
    }

    /**
     * valid_until must be present and parseable for a pending or received row, otherwise
     * Instant.parse throws.
     */
    fun available(row: JSONObject, now: Instant = Instant.now()) =
        row.optString("status") in listOf("pending", "received") &&
        Instant.parse(row.getString("valid_until")).isAfter(now)

    /**
     * A prepared row with a blank central_valid_until is never treated as expired.
     */
    fun expiredLocal(row: JSONObject, now: Instant = Instant.now()) =
        row.optString("status") == "prepared" &&
        row.optString("central_valid_until").isNotBlank() &&
        !Instant.parse(row.getString("central_valid_until")).isAfter(now)
}
