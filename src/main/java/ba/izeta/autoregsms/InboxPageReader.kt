/*
 * Fetches every inbox job by paging several id ranges concurrently through the caller's load
 * function. Each worker follows next_cursor from its anchor up to the next anchor. Finished ranges
 * are passed to consume page by page in the order they complete, and are also returned together in
 * that order.
 */
package ba.izeta.autoregsms

import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

object InboxPageReader {
  fun read(known: Collection<String>, load: (String) -> JSONObject, consume: (JSONArray) -> Unit): JSONArray {
    val ids = known.filter { it.matches(Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) }.distinct().sorted()
    // Split the known ids into ranges of 200; each range is paged in parallel from its start anchor up to the next one.
    val anchors = listOf("") + ids.chunked(200).dropLast(1).map { it.last() }
    val pool = Executors.newFixedThreadPool(minOf(4, anchors.size))
    val completed = ExecutorCompletionService<List<JSONArray>>(pool); val all = JSONArray()
    try {
      anchors.forEachIndexed { index, start ->
        val end = anchors.getOrNull(index + 1)
        completed.submit(Callable {
          val pages = mutableListOf<JSONArray>(); var cursor = start
          while (true) {
            val response = load(cursor); val rows = response.getJSONArray("jobs"); val page = JSONArray()
            // Rows past this range's end anchor belong to the next worker, so they are dropped
            // here.
            for (i in 0 until rows.length()) if (end == null || rows.getJSONObject(i).getString("id") <= end) page.put(rows.getJSONObject(i))
            pages.add(page); val next = if (response.isNull("next_cursor")) "" else response.optString("next_cursor")
            if (next.isBlank() || (end != null && next >= end)) return@Callable pages
            // A cursor that does not move forward would page forever, so it ends in an error
            // instead.
            if (next <= cursor) break; cursor = next
          }
          throw IllegalStateException("Invalid inbox pagination")
        })
      }
      repeat(anchors.size) {
        // A worker failure reaches the caller as its original exception.
        val pages = try { completed.take().get() } catch (ex: ExecutionException) { throw ex.cause as? Exception ?: ex }
        for (page in pages) { consume(page); for (i in 0 until page.length()) all.put(page.getJSONObject(i)) }
      }
    } finally { pool.shutdownNow() }
    return all
  }
}
