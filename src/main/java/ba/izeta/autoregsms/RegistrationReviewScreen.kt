/*
 * Shows the registration renewal rows from RenewalReviewSync's cache and keeps the user's changes
 * as drafts keyed by client_id. When the screen enters composition it refreshes from the network.
 * Every call through sync reloads the cached review, the pending count and the error text, so the
 * UI only ever shows what RenewalReviewSync stored. Choosing a date in the dialog rewrites a
 * draft. Save merges each draft into its row, submits the result and clears the drafts.
 */
package ba.izeta.autoregsms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Tab Obnove: the PC's registration renewal rows, the user's decisions as drafts keyed by
 * client_id, and a save that queues them through RenewalReviewSync.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun RegistrationReviewScreen(scope: ColumnScope, activity: MainActivity) {
    // Starts from the cached review, so the last known rows appear before the refresh finishes.
    val review = remember { mutableStateOf(RenewalReviewSync.cached(activity)) }
    val pending = remember { mutableIntStateOf(RenewalReviewSync.pending(activity)) }
    val error = remember { mutableStateOf(RenewalReviewSync.error(activity)) }
    // Holds only the user's changes per client_id. It lives in remember, so the drafts are lost
    // when the screen leaves composition.
    val drafts = remember { mutableStateMapOf<Int, JSONObject>() }
    val saving = remember { mutableStateOf(false) }
    // Null means no dialog is open. Otherwise it holds the client_id and true when the registered
    // date is being edited, or false for new_expiry.
    val picker = remember { mutableStateOf<Pair<Int, Boolean>?>(null) }
    val coroutines = rememberCoroutineScope()
    // Network work runs on the IO dispatcher; the cached state is read back on the main thread.
    suspend fun sync(work: () -> Unit) {
        // runCatching swallows any failure of work. The outcome shows only through the three
        // values read back after it.
        withContext(Dispatchers.IO) { runCatching(work) }
        // After withContext returns, execution is back on the caller's dispatcher, so Compose
        // state is written there.
        review.value = RenewalReviewSync.cached(activity)
        pending.intValue = RenewalReviewSync.pending(activity)
        error.value = RenewalReviewSync.error(activity)
    }
    // Keyed on activity, so the refresh runs once each time the screen enters composition.
    LaunchedEffect(activity) { sync { RenewalReviewSync.refresh(activity, true) } }
    // A missing "rows" array gives size 0, so the !! is reached only when the array exists.
    val rows = review.value.optJSONArray("rows").let { array ->
        List(array?.length() ?: 0) { array!!.getJSONObject(it) }
    }
    // An empty or unparsable date, such as "", falls back to the device's current date.
    val today = runCatching { LocalDate.parse(review.value.optString("date")) }.getOrElse { LocalDate.now() }
    // The rows get the same drafts, saving and picker state, so edits made in a row reach the save
    // button and the dialog.
    val content = RegistrationReviewItemContent(rows, drafts, scope, today, saving, picker)
    with(scope) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(ui("Na čekanju: ${pending.intValue}"), Modifier.weight(1f), color = Gray, fontSize = 12.sp)
            // Each draft is copied over a copy of its row, so the draft's keys win. For example, a
            // row with status "due" and a draft with status "renewed" merge into status "renewed",
            // and the row's other fields are kept. Drafts whose client_id is no longer among the
            // rows are dropped.
            Button(
                onClick = {
                    // Each draft is merged into its row and gets a new event id for the PC.
                    val decided = drafts.mapNotNull { (id, draft) ->
                        rows.find { it.getInt("client_id") == id }?.let { row ->
                            JSONObject(row.toString()).also { merged ->
                                draft.keys().forEach { key -> merged.put(key, draft.get(key)) }
                            }.put("event_id", UUID.randomUUID().toString())
                        }
                    }
                    saving.value = true
                    coroutines.launch {
                        // decided was computed before launch. The drafts are cleared after submit
                        // whether or not it threw, because sync swallows the failure.
                        sync { RenewalReviewSync.submit(activity, decided) }
                        drafts.clear()
                        saving.value = false
                    }
                },
                enabled = drafts.isNotEmpty() && !saving.value,
                colors = ButtonDefaults.buttonColors(containerColor = Accent),
            ) { Text(ui("Sačuvaj")) }
        }
        // Nothing is shown while the stored error is blank.
        if (error.value.isNotBlank()) {
            Text(error.value, Modifier.padding(horizontal = 14.dp), color = Color(0xFFB42318), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            if (rows.isEmpty()) item { EmptyMessages("Nema klijenata za provjeru obnove.") }
            // The keys must be unique, because LazyColumn rejects duplicate keys. Keying on
            // client_id keeps each item's state with its client when the rows change order.
            items(
                rows.size,
                key = { rows[it].getInt("client_id") },
                contentType = RegistrationReviewItemsContentType({ "registration" }, rows),
            ) { index -> content.invoke(this, index) }
        }
    }
    picker.value?.let { (id, registered) ->
        val row = rows.find { it.getInt("client_id") == id }
        // A client without a draft starts as a renewal with no dates of its own.
        val draft = drafts[id] ?: JSONObject().put("status", "renewed")
        // The initial date comes from the draft's field, then the row's field. If both are blank,
        // parsing fails and the picker opens with nothing selected.
        val shown = draft.optString(if (registered) "registered" else "new_expiry")
            .ifBlank { row?.optString(if (registered) "registered" else "new_expiry").orEmpty() }
        // The DatePicker works in UTC midnight milliseconds, so the same offset converts in both
        // directions and the day does not shift.
        val state = rememberDatePickerState(
            runCatching { LocalDate.parse(shown).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() }.getOrNull()
        )
        DatePickerDialog(
            onDismissRequest = { picker.value = null },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let { millis ->
                        // The other date follows, so registration and expiry stay one year apart.
                        val date = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()
                        // Picking day D as the registration date sets the expiry to D plus one
                        // year; picking D as the expiry sets the registration to D minus one year.
                        // A February 29 start ends on February 28 of the next year, because
                        // plusYears clamps to the month's last day.
                        val (start, end) = if (registered) date to date.plusYears(1) else date.minusYears(1) to date
                        // Built from a copy of the draft, so other keys in the draft are kept
                        // while the status and both dates are overwritten.
                        drafts[id] = JSONObject(draft.toString()).put("status", "renewed")
                            .put("registered", start.toString()).put("new_expiry", end.toString())
                    }
                    picker.value = null
                }) { Text("OK") }
            },
            dismissButton = { TextButton({ picker.value = null }) { Text(ui("Odustani")) } },
        ) { DatePicker(state) }
    }
}
