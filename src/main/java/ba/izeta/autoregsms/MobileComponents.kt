/*
 * Composable building blocks for the app's mobile screens: a dark header, a white card with wave
 * shapes, and an empty-list illustration. MobileHeader layers a cropped car photo and a
 * left-to-right dark gradient under a row holding the logo, width-scaled brand text and two
 * HeaderButton tiles. The header holds no state of its own: the caller supplies the online flag
 * and both click callbacks. Visible labels pass through ui() before display. WaveCard and
 * EmptyMessages draw only with Canvas, using sizes given as fractions of the drawing area so the
 * shapes scale with it.
 */
package ba.izeta.autoregsms

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val loraFont = FontFamily(Font(R.font.lora))

/** The header's brand colours. */
object BrandColors {
    val Orange = Color(0xFFFF9B00)
    val Blue = Color(0xFF0789FF)
}

/**
 * The header's height comes from the Row alone. The photo and gradient use matchParentSize, so
 * they stretch to that height without adding to it.
 */
@Composable
fun MobileHeader(online: Boolean, onRefresh: () -> Unit, onAll: () -> Unit) {
    Box(Modifier.fillMaxWidth().background(Color(0xFF101114)), contentAlignment = Alignment.TopStart) {
        Image(
            painterResource(R.drawable.header_car),
            null,
            Modifier.matchParentSize(),
            alignment = Alignment.CenterEnd,
            contentScale = ContentScale.Crop
        )
        // The scrim is darkest at the left edge (alpha .82), passes .58 at 55% of the width and
        // reaches .12 at the right edge. The logo and text on the left sit on the darkest part,
        // while the photo, aligned CenterEnd, shows most on the right.
        Box(
            Modifier
                .matchParentSize()
                .background(
                    Brush.horizontalGradient(
                        0f to Color.Black.copy(alpha = .82f),
                        .55f to Color.Black.copy(alpha = .58f),
                        1f to Color.Black.copy(alpha = .12f)
                    )
                )
        )
        // statusBarsPadding insets only the Row's content. The photo and gradient still fill the
        // full box, including the area behind the status bar.
        Row(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 10.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            Image(
                painterResource(R.drawable.ic_launcher_foreground),
                "AutoRegSMS logo",
                Modifier.size(51.dp)
            )
            // BoxWithConstraints gives the brand text the width left over after the logo and the
            // two buttons, so the font sizes below can shrink to fit it.
            BoxWithConstraints(Modifier.weight(1f)) {
                Column {
                    // Font size is the smaller of 21.5 and (available width in dp / 7 letters) ×
                    // 1.31. For 100dp that gives 14.29 × 1.31 ≈ 18.7sp. The 21.5 cap applies from
                    // about 115dp upward. One line with no soft wrap keeps narrow widths from
                    // breaking the word.
                    BasicText(
                        "AUTOREG",
                        style = TextStyle(
                            BrandColors.Orange,
                            fontSize = (minOf(
                                21.5f,
                                (this@BoxWithConstraints.maxWidth.value / "AUTOREG".length) * 1.31f
                            )).sp,
                            fontWeight = FontWeight.Black,
                            fontStyle = FontStyle.Italic
                        ),
                        maxLines = 1,
                        softWrap = false
                    )
                    // The same rule with a cap of 8.6 and a factor of 1.85 over 14 characters. At
                    // 100dp the result is 13.2, capped to 8.6. Only widths under about 65dp shrink
                    // it.
                    BasicText(
                        "SMS AUTOMATIKA",
                        style = TextStyle(BrandColors.Blue, fontSize = (minOf(8.6f, (this@BoxWithConstraints.maxWidth.value / "SMS AUTOMATIKA".length) * 1.85f)).sp, fontWeight = FontWeight.Bold),
                        maxLines = 1,
                        softWrap = false
                    )
                }
            }
            // The online flag picks the label, the icon and its tint: green Wifi or red WifiOff. A
            // tap calls onRefresh in both states.
            HeaderButton(if (online) "Online" else "Offline", Color(0xDD17181B), onRefresh) {
                Icon(
                    if (online) Icons.Default.Wifi else Icons.Default.WifiOff,
                    null,
                    Modifier.size(25.dp),
                    tint = if (online) Color(0xFF00E949) else Color(0xFFFF1239)
                )
            }
            HeaderButton("Vidi sve", Color(0xDD17181B), onAll) {
                Icon(Icons.Default.Forum, null, Modifier.size(25.dp), tint = BrandColors.Orange)
            }
        }
    }
}

/**
 * Draws a fixed 53×45dp rounded tile with the icon slot stacked above the label. The size does not
 * change with the label length.
 */
@Composable
private fun HeaderButton(label: String, color: Color, onClick: () -> Unit, icon: @Composable () -> Unit) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(10.dp),
        color = color,
        shadowElevation = 3.dp,
        border = BorderStroke(1.dp, Color.White.copy(alpha = .12f))
    ) {
        Column(
            Modifier.width(53.dp).height(45.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            icon()
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(ui(label), color = Color.White, fontSize = 10.sp, lineHeight = 12.sp)
                // The check uses the raw label, not the text returned by ui(). Only the exact
                // string "Online" gets the green dot.
                if (label == "Online") Box(
                    Modifier
                        .size(5.dp)
                        .background(Color(0xFF00E949), CircleShape)
                )
            }
        }
    }
}

/**
 * The waves are drawn in the tint colour. The padding is applied inside the card, to the content
 * column only.
 */
@Composable
fun WaveCard(
    modifier: Modifier = Modifier,
    tint: Color = Color(0xFFFFDFE5),
    padding: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    Surface(
        modifier.fillMaxWidth(),
        RoundedCornerShape(16.dp),
        Color.White,
        tonalElevation = 0.dp,
        shadowElevation = 2.dp,
        border = BorderStroke(1.dp, Color(0xFFF0F1F5))
    ) {
        Box {
            // matchParentSize sizes the canvas to the content column's measured size, so the waves
            // never make the card larger.
            Canvas(Modifier.matchParentSize()) {
                // Each wave starts at 44% of the width on the bottom edge and curves to the right
                // edge at a height fraction of .08 + .2i. That gives 8%, 28% and 48% for i = 0, 1,
                // 2. Later waves are therefore smaller, are drawn on top, and use higher alphas
                // (.18, .27, .36), so the overlapping area darkens toward the bottom-right corner.
                repeat(3) { i ->
                    val wave = Path().apply {
                        moveTo(size.width * .44f, size.height)
                        cubicTo(
                            size.width * .75f,
                            size.height * .95f,
                            size.width * .67f,
                            size.height * (.12f + i * .17f),
                            size.width,
                            size.height * (.08f + i * .2f)
                        )
                        // Going down the right edge and closing back to the start gives a filled
                        // region instead of a bare curve.
                        lineTo(size.width, size.height)
                        close()
                    }
                    drawPath(wave, tint.copy(alpha = .18f + i * .09f))
                }
            }
            // The column comes after the Canvas in the Box, so the content paints over the waves.
            Column(Modifier.padding(padding), content = content)
        }
    }
}

@Composable
fun EmptyMessages(text: String = "Nema poruka u ovom prikazu.") {
    Column(
        Modifier.fillMaxWidth().padding(top = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Paint order sets the stacking, with later calls covering earlier ones. The order is
        // background circle, floor shadow, rear bubble, front bubble fill and outline, tail, dots,
        // then accent lines.
        Canvas(Modifier.size(165.dp)) {
            val w = size.width
            val h = size.height
            val outline = Color(0xFFAAB0BF)
            drawCircle(Color(0xFFF0F3F8), w * .46f, Offset(w * .5f, h * .47f))
            drawOval(
                Color(0xFFE2E7F0),
                Offset(w * .17f, h * .87f),
                Size(w * .66f, h * .065f)
            )
            // CornerRadius and Stroke widths here are raw pixels, unlike the dp sizes around them,
            // so they stay the same pixel size on every screen density.
            drawRoundRect(
                Color(0xFFD3D8E2),
                topLeft = Offset(w * .48f, h * .43f),
                size = Size(w * .33f, h * .31f),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(13f)
            )
            drawRoundRect(
                Color(0xFFF9FAFC),
                topLeft = Offset(w * .20f, h * .24f),
                size = Size(w * .47f, h * .36f),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(18f)
            )
            // Same rectangle as the fill above. Drawing the stroke second keeps the outline on top
            // of the fill.
            drawRoundRect(
                outline,
                topLeft = Offset(w * .20f, h * .24f),
                size = Size(w * .47f, h * .36f),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(18f),
                style = Stroke(5f)
            )
            // The tail is an open path that is only stroked. It starts on the bubble's bottom edge
            // (.24h + .36h = .60h), drops to .72h and returns diagonally to .42w on that edge.
            val tail = Path().apply {
                moveTo(w * .28f, h * .6f)
                lineTo(w * .28f, h * .72f)
                lineTo(w * .42f, h * .6f)
            }
            drawPath(tail, outline, style = Stroke(5f))
            // Three dots of radius 2.5% of the width sit at x = .32, .42 and .52 of the width, all
            // at .42 of the height.
            repeat(3) { drawCircle(outline, w * .025f, Offset(w * (.32f + it * .1f), h * .42f)) }
            // For i = 0, 1, 2 the lines start at x = .68, .74, .80 and end at x = .68, .78, .88.
            // The first line is vertical and the other two lean further right, forming a fan above
            // the bubbles.
            repeat(3) {
                drawLine(
                    outline,
                    Offset(w * (.68f + it * .06f), h * (.18f + it * .04f)),
                    Offset(w * (.68f + it * .1f), h * (.11f + it * .06f)),
                    5f,
                    cap = StrokeCap.Round
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        // The message sits 12dp below the 165dp illustration, in bold dark grey.
        Text(ui(text), color = Color(0xFF313846), fontSize = 17.sp, fontWeight = FontWeight.Bold)
    }
}
