/*
 * Draws the barcode scanner's viewfinder with the laser hidden, adding a thin white square outline
 * and thicker coloured corner brackets over the framing rectangle on every draw.
 */
package ba.izeta.autoregsms

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import com.journeyapps.barcodescanner.ViewfinderView

class SquareQrViewfinder(context: Context, attrs: AttributeSet?) : ViewfinderView(context, attrs) {

    private val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f * resources.displayMetrics.density
        color = Color.WHITE
    }

    init {
        setLaserVisibility(false)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val density = resources.displayMetrics.density
        // Fallback square side is 280dp, capped at 90% of the width and 70% of the height; e.g.
        // density 2 on 1080x1920 gives min(560, 972, 1344) = 560 px.
        val side = (280f * density).coerceAtMost(width * 0.9f).coerceAtMost(height * 0.7f).toInt()
        val frame = framingRect ?: Rect(
            (width - side) / 2,
            (height - side) / 2,
            (width + side) / 2,
            (height + side) / 2,
        )
        // The shared paint is restyled on each pass, so the white outline settings are reset
        // before drawing.
        outline.color = Color.WHITE
        outline.strokeWidth = 2f * density
        canvas.drawRect(frame, outline)
        outline.color = 0xFFEB101A.toInt()
        outline.strokeWidth = 5f * density
        val corner = 26f * density
        listOf(frame.left.toFloat(), frame.right.toFloat()).forEach { x ->
            listOf(frame.top.toFloat(), frame.bottom.toFloat()).forEach { y ->
                val horizontal = if (x == frame.left.toFloat()) corner else -corner
                val vertical = if (y == frame.top.toFloat()) corner else -corner
                canvas.drawLine(x, y, x + horizontal, y, outline)
                canvas.drawLine(x, y, x, y + vertical, outline)
            }
        }
    }
}
