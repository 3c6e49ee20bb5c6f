package ba.izeta.autoregsms

import android.util.Base64
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val Accent = Color(0xFFEB101A)
val Gray = Color(0xFF83848D)

@Composable
private fun RowScope.NavigationItem(
    label:    String,
    icon:     ImageVector,
    selected: Boolean,
    onClick:  () -> Unit
) {
    // Equal weight gives every item the same share of the row; the whole column is the tap target.
    Column(
        Modifier.weight(1f).fillMaxHeight().clickable(onClick = onClick)
            .padding(horizontal = 2.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            icon,
            contentDescription = label,
            modifier = Modifier.size(21.dp),
            tint     = if (selected) Accent else Color.LightGray
        )
        Spacer(Modifier.height(3.dp))
        // A single line with ellipsis keeps long labels from growing the item in its narrow slot.
        Text(
            ui(label),
            color   = if (selected) Accent else Color.LightGray,
            fontSize = 12.sp,
            lineHeight = 15.sp,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(Modifier.height(5.dp))
        // The indicator is always laid out and only made transparent, so selected and unselected
        // items keep the same height.
        Box(
            Modifier.width(32.dp).height(2.dp)
                .background(if (selected) Accent else Color.Transparent, RoundedCornerShape(2.dp))
        )
    }
}

// yyyy-MM-dd -> dd.MM.yyyy.; falls back to the input when it can't be split
fun dateHR(iso: String): String = try {
    // Fewer than three dash-separated parts make the destructuring throw, so the input comes back
    // unchanged; parts beyond the third are dropped without error.
    val (y, m, d) = iso.split("-")
    "$d.$m.$y."
} catch (_: Exception) { iso }

fun historyStatus(status: String): String = when (status) {
    "sent" -> "Predano SMS mreži"
    "failed" -> "Neuspjelo"
    "cancelled" -> "Otkazano"
    "sending" -> "Slanje u toku"
    "prepared" -> "Spremno"
    "unavailable" -> "Nije dostupno za slanje"
    else -> "Rezultat nije poznat – provjeri"
}

@Composable
fun SyncedAgencyLogo(encoded: String) {
    // Keyed on the encoded string, so decoding reruns only when the logo data changes, not on
    // every recomposition.
    val bitmap = remember(encoded) {
        // Malformed Base64 throws and undecodable image bytes give null; either way the fallback
        // text is shown instead of crashing.
        runCatching {
            val bytes = Base64.decode(encoded, Base64.NO_WRAP)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }.getOrNull()
    }
    bitmap?.let {
        Image(
            bitmap = it.asImageBitmap(),
            contentDescription = "Logo osiguranja",
            modifier = Modifier.fillMaxWidth().height(80.dp),
            contentScale = ContentScale.Fit
        )
    } ?: Text(ui("Logo osiguranja podešava se na računaru."), color = Gray, fontSize = 12.sp)
}
