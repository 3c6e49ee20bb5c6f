/*
 * Renders one entry of the review list: it takes the row at the given index, prefers the status
 * from that client's draft over the row's own, and draws the row content on a white rounded
 * surface.
 */
package ba.izeta.autoregsms

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import org.json.JSONObject

internal class RegistrationReviewItemContent(
    private val items: List<JSONObject>,
    private val drafts: SnapshotStateMap<Int, JSONObject>,
    private val scope: ColumnScope,
    private val today: LocalDate,
    private val saving: MutableState<Boolean>,
    private val picker: MutableState<Pair<Int, Boolean>?>
) {
    @Composable
    fun invoke(receiver: LazyItemScope, index: Int) {
        val item = items[index]
        // Drafts are keyed by client_id, not list index, so an edit stays with its client; getInt
        // throws if the key is absent.
        val cid = item.getInt("client_id")
        val draft = drafts[cid]
        // A draft's status wins, so a row "pending" with draft "renewed" shows "renewed"; a draft
        // without status yields an empty string.
        val status = draft?.optString("status") ?: item.optString("status")
        // Reads only the saved row, so a draft marked renewed does not set done.
        val originalCompleted = item.optString("status") == "renewed"
        val shape = RoundedCornerShape(16.dp)

        Surface(
            modifier = Modifier
                .fillMaxWidth(),
            shape = shape,
            color = Color.White
        ) {
            // The row content object is built and invoked at once on every composition.
            RegistrationReviewRowContent(
                row = item,
                status = status,
                value = draft,
                done = originalCompleted,
                scope = scope,
                today = today,
                id = cid,
                saving = saving,
                drafts = drafts,
                picker = picker
            )()
        }
    }
}
