/*
 * Pairs a label with a Compose icon, a foreground color and a background color.
 */
package ba.izeta.autoregsms

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class InboxReason(val label: String, val icon: ImageVector, val color: Color, val background: Color)
