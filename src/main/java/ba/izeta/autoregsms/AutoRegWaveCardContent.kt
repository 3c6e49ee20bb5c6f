/*
 * Draws one row with server status on the left, a refresh button in the middle and PC status on
 * the right. The server side counts as connected only when `online` is true and `CentralApi`
 * reports a non-blank active device for the activity. The PC side reads the caller's shared
 * `pcState` string. Pressing refresh writes that state and increments the shared counter before
 * calling `onRefresh`.
 */
package ba.izeta.autoregsms

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Server and PC connection status, with a refresh button between them.
@Composable
internal fun AutoRegWaveCardContent(
    online: Boolean,
    activity: MainActivity,
    busy: Boolean,
    onRefresh: () -> Unit,
    pcState: MutableState<String>,
    connectionCheckRequest: MutableIntState
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // This column and the PC column both take weight 1f, so they split the leftover width
        // equally and the button stays centred.
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            // Both checks must pass: with `online` true but a blank active device, the label reads
            // "Nije povezan" in `Accent`.
            val deviceOnline = online && CentralApi.activeDevice(activity).isNotBlank()
            Text(ui("Server"), color = Ink, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(6.dp))
            Text(
                ui(if (deviceOnline) "Povezan" else "Nije povezan"),
                color = if (deviceOnline) Color(0xFF138A4B) else Accent,
                fontSize = 12.sp
            )
        }
        // `pcState` becomes "checking" before the counter and `onRefresh`, so the PC label
        // switches to the checking text at once. The counter goes up by one on each press, for
        // example 3 to 4, so a press gives a new value even when the state is already "checking".
        // While `busy` is true the button cannot be pressed.
        OutlinedButton(
            onClick = {
                pcState.value = "checking"
                connectionCheckRequest.intValue = connectionCheckRequest.intValue + 1
                onRefresh()
            },
            modifier = Modifier.heightIn(min = 58.dp),
            enabled = !busy,
            shape = RoundedCornerShape(30.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = Accent
            ),
            border = BorderStroke(1.dp, Accent),
            contentPadding = PaddingValues(horizontal = 13.dp, vertical = 8.dp)
        ) {
            Icon(Icons.Filled.Refresh, contentDescription = "Osvježi", modifier = Modifier.size(24.dp))
        }
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.End) {
            Text("PC", color = Ink, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(6.dp))
            // Any other value, including an empty string, falls to "Nije potvrđeno".
            val status = when (pcState.value) {
                "online" -> "Povezan"
                "offline" -> "Nije povezan"
                "checking" -> "Provjeravam…"
                else -> "Nije potvrđeno"
            }
            // Only "online" is green and only "offline" uses `Accent`; "checking" and unknown
            // states are both gray.
            Text(
                ui(status),
                color = when (pcState.value) {
                    "online" -> Color(0xFF138A4B)
                    "offline" -> Accent
                    else -> Gray
                },
                fontSize = 12.sp
            )
        }
    }
}
