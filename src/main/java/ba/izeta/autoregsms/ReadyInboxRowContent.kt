/*
 * Draws one selectable row of a ready-to-send SMS inbox for a single job. A leading checkbox
 * reports selection changes through onToggle, and the rest of the row is one click target that
 * passes the job to onPreview. Inside that target sit the recipient's name and phone, a tinted
 * badge styled by the InboxReason, and a trailing chevron. For some reason codes the badge also
 * shows the job's expiry as a date with a day count. All state comes from the constructor, so the
 * row only reflects a new selection or busy flag when the caller builds it again with new values.
 */
package ba.izeta.autoregsms

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Holds no state of its own; the caller owns selectedIds and busy and must supply fresh values for
 * the checkbox and enabled state to change.
 */
class ReadyInboxRowContent(
    private val reason: InboxReason,
    private val selectedIds: List<Int>,
    private val onToggle: (Int, Boolean) -> Unit,
    private val onPreview: (SmsJob) -> Unit,
    private val job: SmsJob,
    private val busy: Boolean,
) {
    @Composable
    fun Content() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(end = 7.dp).heightIn(min = 44.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Compact selection checkbox without the minimum touch target padding
            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
                // Checked state is found by looking up the job id in selectedIds, so duplicate ids
                // in that list make no difference. While busy is true the box is disabled and
                // onToggle is never called.
                Checkbox(
                    checked = job.id in selectedIds,
                    onCheckedChange = { onToggle(job.id, it) },
                    enabled = !busy
                )
            }
            // The click target leaves out the checkbox, so ticking it never opens the preview.
            Row(
                modifier = Modifier.weight(1f).clickable { onPreview(job) },
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(text = job.name, color = Color(0xFF151518), fontSize = 12.sp, lineHeight = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(text = job.phone, color = Color(0xFF8590A4), fontSize = 10.sp, lineHeight = 12.sp, maxLines = 1)
                }
                // A weight of 1.1 against the name column's 1 makes the badge take slightly more
                // than half of the space the two share.
                Row(
                    modifier = Modifier.weight(1.1f).background(reason.background, RoundedCornerShape(9.dp)).padding(horizontal = 7.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(reason.icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = reason.color)
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(text = ui(reason.label), color = reason.color, fontSize = 10.sp, lineHeight = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The due-date line appears only for these four reason codes, and any
                        // other code shows just the label.
                        if (job.reasonCode in listOf("registration", "birthday", "travel", "assistance")) {
                            // If expiry cannot be parsed as an ISO date, the exception is
                            // swallowed and the raw expiry text is shown instead.
                            val expiryDate = runCatching { LocalDate.parse(job.expiry) }.getOrNull()
                            val showDate = expiryDate?.let { it == LocalDate.now() } == true
                            // The count runs from today to the expiry date, so a past expiry gives
                            // a negative number.
                            val days = expiryDate?.let { ChronoUnit.DAYS.between(LocalDate.now(), it) }
                            // An expiry equal to today shows the fixed word alone. One three days
                            // ahead shows day.month.year with no zero padding and "(3 dana)" after
                            // it.
                            val shownDueDate = if (showDate) "Danas" else if (expiryDate != null) "${expiryDate.dayOfMonth}.${expiryDate.monthValue}.${expiryDate.year}. (${days} dana)" else job.expiry
                            Text(text = ui(shownDueDate), color = Color(0xFF73829A), fontSize = 9.sp, lineHeight = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
                // The chevron has a content description because it is the row's only visible sign
                // of the preview action.
                Icon(Icons.Default.ChevronRight, contentDescription = "Pregled poruke", modifier = Modifier.size(18.dp), tint = Color(0xFF78849A))
            }
        }
    }
}
