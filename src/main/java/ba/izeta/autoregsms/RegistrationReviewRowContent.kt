/*
 * Renders one review card for a registration row: the name, the source expiry, a two-by-two grid
 * of status buttons, and extra controls for the chosen status. No click ever changes row. Each
 * click instead writes a fresh JSONObject into drafts under id, so edits stay pending until other
 * code reads them. The date buttons only set picker to an (id, which-date) pair for a date dialog
 * to act on. Status buttons are disabled while saving or once done, but the date controls are
 * disabled only when done.
 */
package ba.izeta.autoregsms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import java.time.LocalDate

class RegistrationReviewRowContent(
    private val row: JSONObject,
    private val status: String,
    private val value: JSONObject?,
    private val done: Boolean,
    private val scope: ColumnScope,
    private val today: LocalDate,
    private val id: Int,
    private val saving: MutableState<Boolean>,
    private val drafts: SnapshotStateMap<Int, JSONObject>,
    private val picker: MutableState<Pair<Int, Boolean>?>
) {
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.padding(13.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Text(text = row.getString("full_name"), fontWeight = FontWeight.Bold, fontSize = 17.sp)
                Text(ui("Istek") + ": " + dateHR(row.getString("source_expiry")), fontSize = 12.sp)
                // Two rows of two options, so each button's weight(1f) splits its row evenly.
                listOf(listOf("renewed", "not_yet"), listOf("later", "left")).forEach {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        it.forEach { option ->
                            // The selected status gets its own tint, the others stay white
                            val tint = if (status == option) {
                                when (option) {
                                    "left" -> Color(0xFFFFE9EE)
                                    "later" -> Color(0xFFE7F3FF)
                                    "renewed" -> Color(0xFFE0FCE8)
                                    else -> Color(0xFFFFF3D9)
                                }
                            } else Color.White
                            // The handler is remembered per row, option, today and id. It replaces
                            // any earlier draft for id entirely, so minutes or dates set before
                            // are dropped when a status is clicked.
                            OutlinedButton(onClick = remember(row, option, today, id) {
                                {
                                    drafts[id] = JSONObject().put("status", option).apply {
                                        // Only renewed seeds a registered date: the row's own if
                                        // it is non-blank, else today's ISO string. new_expiry is
                                        // left out here and is derived when the card is drawn.
                                        if (option == "renewed") put("registered", row.optString("registered").ifBlank { today.toString() })
                                    }
                                }
                            }, modifier = Modifier.weight(1f), enabled = !saving.value && !done, colors = ButtonDefaults.outlinedButtonColors(containerColor = tint), contentPadding = PaddingValues(5.dp)) { Text(option) }
                        }
                    }
                }
                if (status == "renewed") {
                    // The fields of value win over the row, and the row wins over the default. A
                    // blank string counts as absent at each step.
                    val registered = (value?.optString("registered")?.takeIf(String::isNotBlank) ?: row.optString("registered").ifBlank { today.toString() })
                    // The fallback is one year after registered, which must be an ISO yyyy-MM-dd
                    // string or LocalDate.parse throws. A registration on 29 February yields 28
                    // February of the next year.
                    val expiry = value?.optString("new_expiry")?.takeIf(String::isNotBlank) ?: row.optString("new_expiry").ifBlank { LocalDate.parse(registered).plusYears(1).toString() }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The Boolean in the pair tells the picker which date to edit: true for
                        // the registered date, false for the expiry.
                        OutlinedButton(onClick = remember(id) {
                            { picker.value = id to true }
                        }, modifier = Modifier.weight(1f), enabled = !done) { Text(dateHR(registered)) }
                        OutlinedButton(onClick = remember(id) {
                            { picker.value = id to false }
                        }, modifier = Modifier.weight(1f), enabled = !done) { Text(dateHR(expiry)) }
                    }
                    if (!done) Row {
                        // Offsets are days from today, so the first button is today minus one and
                        // the last is today plus one.
                        listOf(-1L to "Ju\u010der", 0L to "Danas", 1L to "Sutra").forEach { (offset, label) ->
                            TextButton(onClick = remember(today, offset, id, row) {
                                {
                                    val date = today.plusDays(offset).toString()
                                    // Quick picks always rewrite both dates. Any hand-picked
                                    // expiry is reset to exactly one year after the chosen day.
                                    drafts[id] = JSONObject().put("status", "renewed").put("registered", date)
                                        .put("new_expiry", LocalDate.parse(date).plusYears(1).toString())
                                }
                            }) { Text(label) }
                        }
                    }
                }
                // A minutes click stores the Int under minutes and replaces the status-only draft
                // written by the later button.
                if (status == "later") Row {
                    listOf(5, 10, 15).forEach { minutes ->
                        TextButton(onClick = remember(id, row, minutes) {
                            { drafts[id] = JSONObject().put("status", "later").put("minutes", minutes) }
                        }) { Text("$minutes") }
                    }
                }
            }
    }
}
