/*
 * Builds the screen section listing SMS jobs that are ready to send, and maps each job's reason
 * code to a label, icon and colour pair. ReadyInbox draws three stacked parts inside the caller's
 * Column: a summary card with message and client counts, a scrolling list of job rows, and a
 * bottom bar with clear and send actions. The composable holds no state of its own, so the jobs,
 * the selected ids and the busy and online flags come from the caller, and every user action is
 * sent back through a callback. While busy is true every action button is disabled, and the send
 * button shows a spinner instead of the selection count.
 */
package ba.izeta.autoregsms

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AcUnit
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Celebration
import androidx.compose.material.icons.filled.ClearAll
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared red accent used for the header icon, the primary buttons, the clear icon and the default
 * reason styling.
 */
private val InboxRed = Color(0xFFF00025)

/**
 * Matches the code exactly and case-sensitively, so "Winter", an empty string or any unlisted code
 * falls to the last branch, which styles the job as a registration expiry with the car icon. Each
 * branch passes a label, an icon and two colours, a strong tint and a pale one. Several codes
 * reuse the same icon and colours, for example both Christmas variants use Celebration with the
 * same green, and they differ only by label.
 */
fun inboxReason(code: String): InboxReason = when (code) {
    "winter" -> InboxReason("Zimska akcija", Icons.Default.AcUnit, Color(0xFF0789FF), Color(0xFFEFF7FF))
    "summer" -> InboxReason("Ljetna akcija", Icons.Default.WbSunny, Color(0xFFFF9B00), Color(0xFFFFF7E7))
    "retention" -> InboxReason("Povratni podsjetnik", Icons.Default.CalendarMonth, Color(0xFF0789FF), Color(0xFFEFF7FF))
    "travel" -> InboxReason("Putno osiguranje", Icons.Default.Flight, Color(0xFF0789FF), Color(0xFFEFF7FF))
    "special" -> InboxReason("Posebne ponude", Icons.Default.Campaign, InboxRed, Color(0xFFFFEFF3))
    "assistance" -> InboxReason("Asistenca", Icons.Default.Shield, Color(0xFF8C16F4), Color(0xFFF6EFFF))
    "winback" -> InboxReason("Povratak klijenata", Icons.Default.History, Color(0xFF0789FF), Color(0xFFEFF7FF))
    "birthday" -> InboxReason("Rođendan", Icons.Default.Cake, InboxRed, Color(0xFFFFEFF3))
    "installments" -> InboxReason("Plaćanje na rate", Icons.Default.CalendarMonth, Color(0xFF0789FF), Color(0xFFEFF7FF))
    "holidays" -> InboxReason("Nova godina", Icons.Default.Celebration, Color(0xFF00A82D), Color(0xFFF0FFF3))
    "eid_fitr" -> InboxReason("Bajram", Icons.Default.Celebration, Color(0xFF008D71), Color(0xFFF0FFF3))
    "eid_adha" -> InboxReason("Kurban-bajram", Icons.Default.Celebration, Color(0xFF008D71), Color(0xFFF0FFF3))
    "christmas_catholic" -> InboxReason("Božić · katolički", Icons.Default.Celebration, Color(0xFF008D71), Color(0xFFF0FFF3))
    "christmas_orthodox" -> InboxReason("Božić · pravoslavni", Icons.Default.Celebration, Color(0xFF008D71), Color(0xFFF0FFF3))
    "easter_catholic" -> InboxReason("Uskrs · katolički", Icons.Default.WbSunny, Color(0xFF008D71), Color(0xFFF0FFF3))
    "easter_orthodox" -> InboxReason("Vaskrs · pravoslavni", Icons.Default.WbSunny, Color(0xFF008D71), Color(0xFFF0FFF3))
    "custom_occasion" -> InboxReason("Vlastiti povod", Icons.Default.Campaign, Color(0xFF008D71), Color(0xFFF0FFF3))
    "test_reason" -> InboxReason("Test razlog", Icons.Default.Science, Color(0xFF0789FF), Color(0xFFEFF7FF))
    else -> InboxReason("Istek registracije", Icons.Default.DirectionsCar, InboxRed, Color(0xFFFFEFF3))
}

/**
 * Declared on ColumnScope so that the weight modifier on the list can take whatever height remains
 * between the summary card and the bottom bar.
 */
@Composable
fun ColumnScope.ReadyInbox(
    jobs: List<SmsJob>,
    selectedIds: List<Int>,
    busy: Boolean,
    online: Boolean,
    state: LazyListState,
    onSelectAll: () -> Unit,
    onDeselectAll: () -> Unit,
    onToggle: (Int, Boolean) -> Unit,
    onPreview: (SmsJob) -> Unit,
    onClear: () -> Unit,
    onSend: () -> Unit
) {
    // Clients are counted by their reference, falling back to the phone number when it is blank
    val clients = jobs.map { it.clientRef.ifBlank { it.phone } }.distinct().size
    WaveCard(Modifier.padding(8.dp), padding = 8.dp) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // A 54dp rounded badge holding a 36dp send icon that serves as the card's visual
            // anchor.
            Box(Modifier.size(54.dp).background(Color(0xFFFFEBEF), RoundedCornerShape(13.dp)), contentAlignment = Alignment.Center) {
                // The content description is null, so accessibility services skip this icon.
                Icon(Icons.Default.Send, null, Modifier.size(36.dp), tint = InboxRed)
            }
            // weight(1f) lets the text column take the free width and pushes the button column to
            // the right edge.
            Column(Modifier.weight(1f)) {
                Text(ui("SPREMNO ZA SLANJE"), fontSize = 10.sp, lineHeight = 12.sp, color = Color(0xFF67738A))
                Text(ui("${jobs.size} poruka"), fontSize = 25.sp, lineHeight = 27.sp, color = Color(0xFF08090B), fontWeight = FontWeight.ExtraBold, maxLines = 1)
                // The job count and the client count can differ, for example three jobs where two
                // share a clientRef and the third has a blank ref give "3 poruka" for 2 clients.
                Text(ui("za $clients klijenata"), fontSize = 11.sp, lineHeight = 13.sp, color = Color(0xFF67738A))
            }
            // IntrinsicSize.Max sizes this column to its widest child, and because both buttons
            // fill max width, they come out equally wide.
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.width(IntrinsicSize.Max)) {
                // Select all is enabled only when nothing is in progress and the list has at least
                // one job.
                Button(onSelectAll,
                    enabled = !busy && jobs.isNotEmpty(),
                    shape = RoundedCornerShape(8.dp),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                    modifier = Modifier.fillMaxWidth().height(29.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = InboxRed)
                ) { Text(ui("Odaberi sve"), fontFamily = loraFont, fontSize = 9.sp, fontWeight = FontWeight.SemiBold, maxLines = 1) }
                // Deselect is enabled only when at least one id is selected, so it stays disabled
                // on a non-empty list that has no selection.
                OutlinedButton(onDeselectAll,
                    enabled = !busy && selectedIds.isNotEmpty(),
                    shape = RoundedCornerShape(8.dp),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                    modifier = Modifier.fillMaxWidth().height(29.dp),
                    border = BorderStroke(1.dp, Color(0xFFFFB9C6))
                ) { Text(ui("Poništi odabir"), fontFamily = loraFont, fontSize = 9.sp, fontWeight = FontWeight.SemiBold, maxLines = 1) }
            }
        }
    }
    // Keying rows by job id keeps each row's state and the scroll position attached to the right
    // job when jobs are removed or reordered. Ids must be unique within jobs, because LazyColumn
    // rejects duplicate keys.
    LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = state, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 3.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Only this placeholder item appears on an empty list, since items over an empty list adds
        // nothing.
        if (jobs.isEmpty()) item { EmptyMessages("Nema valjanih poruka u listi. Pokreni pretragu za nove istekle registracije.") }
        items(jobs, key = { it.id }) { job ->
            val reason = inboxReason(job.reasonCode)
            Surface(color = Color.White, shape = RoundedCornerShape(11.dp), shadowElevation = 1.dp, modifier = Modifier.fillMaxWidth()) {
                // The reason is worked out again from job.reasonCode each time the row composes,
                // and it is passed in together with the selection list, the callbacks and the busy
                // flag.
                ReadyInboxRowContent(reason, selectedIds, onToggle, onPreview, job, busy).Content()
            }
        }
    }
    // Only the top corners are rounded, and the shadow separates the bar from the list that
    // scrolls above it.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(topStart = 17.dp, topEnd = 17.dp), color = Color.White, shadowElevation = 5.dp) {
        Row(Modifier.fillMaxWidth().background(Color(0xFFFFF1F3)).padding(horizontal = 9.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Clear follows the same enabling rule as select all, and unlike the header icon it
            // carries a content description.
            IconButton(onClear, Modifier.size(30.dp), enabled = !busy && jobs.isNotEmpty()) { Icon(Icons.Default.ClearAll, ui("Očisti listu"), Modifier.size(20.dp), tint = InboxRed) }
            // The 0.75 and 1.3 weights split the width left after the fixed 30dp clear button, so
            // the send button gets about 1.3 of 2.05, roughly 63 percent.
            Column(Modifier.weight(0.75f)) {
                Text(ui("${selectedIds.size} odabrano"), fontSize = 12.sp, lineHeight = 14.sp, fontWeight = FontWeight.Bold, color = Color(0xFF151518))
                Text(ui("Spremno za slanje"), fontSize = 10.sp, lineHeight = 12.sp, color = Color(0xFF8290A6))
            }
            // Sending needs all three conditions: online, not busy and a non-empty selection.
            // Because busy also disables the button, the spinner below is always drawn on a
            // disabled button.
            Button(onSend, enabled = online && !busy && selectedIds.isNotEmpty(), shape = RoundedCornerShape(10.dp), modifier = Modifier.weight(1.3f).height(45.dp), colors = ButtonDefaults.buttonColors(containerColor = InboxRed), contentPadding = PaddingValues(8.dp)) {
                // While busy, the count label is replaced by a small white spinner and the word
                // "Slanje".
                if (busy) Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(15.dp), color = Color.White, strokeWidth = 2.dp)
                    Text(ui("Slanje"), fontFamily = loraFont, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                } else
                    Text(ui(if (selectedIds.isEmpty()) "Pošalji (0)" else "Pošalji (${selectedIds.size})"), fontFamily = loraFont, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            }
        }
    }
}
