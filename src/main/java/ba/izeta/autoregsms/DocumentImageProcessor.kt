/*
 * Checks a photographed document and rewrites it in place as a JPEG. The steps are: a header-only
 * size check, a downsampled decode, EXIF orientation, an optional centred A4 crop, a scale to at
 * most 2800 px on the long side, a contrast measurement and ML Kit text recognition. Every failed
 * check throws ImageRejected with a message meant for the user. Each bitmap created goes into
 * owned, and the finally block recycles them whether prepare returns or throws. When prepare
 * returns, the file holds a JPEG of at most 2,000,000 bytes.
 */
package ba.izeta.autoregsms

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix

import androidx.exifinterface.media.ExifInterface

import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

import java.io.File
import java.util.concurrent.TimeUnit

import kotlin.math.abs
import kotlin.math.min

internal object DocumentImageProcessor {
    fun prepare(file: File, crop: Boolean) {
        // Decoding only the bounds reads the width and height without allocating pixels, so
        // undersized images are rejected before the full decode.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        if (!DocumentScanProtocol.adequateDimensions(bounds.outWidth, bounds.outHeight)) {
            throw ImageRejected(
                "Premala rezolucija (${bounds.outWidth} × ${bounds.outHeight}). " +
                    "Odaberi originalnu fotografiju ili približi dokument.")
        }
        val decode = BitmapFactory.Options().apply {
            // The power-of-two factor keeps the long side at most 4200. For example, 12000×9000
            // gives 4, which decodes to 3000×2250.
            inSampleSize = DocumentScanProtocol.sampleSize(bounds.outWidth, bounds.outHeight, 4200)
        }
        val source = BitmapFactory.decodeFile(file.path, decode)
            ?: throw ImageRejected("Fotografiju nije moguće otvoriti. Odaberi JPG ili PNG original.")
        // Because owned is a set, a bitmap added twice is still recycled only once.
        val owned = mutableSetOf<Bitmap>(source)
        try {
            val orientation = ExifInterface(file).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            val matrix = Matrix()
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
                // Transpose is handled as a 90° rotation followed by a horizontal mirror, and
                // transverse as the same with 270°.
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    matrix.setRotate(90f)
                    matrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    matrix.setRotate(270f)
                    matrix.postScale(-1f, 1f)
                }
            }
            var page = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
                .also { owned += it }
            if (crop) {
                // Centered crop with A4 proportions (height = width × √2).
                val width = min(page.width * 0.94f, page.height * 0.94f / 1.4142f).toInt()
                val height = (width * 1.4142f).toInt()
                val x = (page.width - width) / 2
                val y = (page.height - height) / 2
                page = Bitmap.createBitmap(page, x, y, width, height)
            }
            // When there is no crop, page is the rotated bitmap, which is already in the set.
            owned += page
            // The scale never exceeds 1, so small pages are not enlarged. A 2658×3758 page becomes
            // about 1980×2800.
            val scale = min(1f, 2800f / maxOf(page.width, page.height))
            val prepared = Bitmap.createScaledBitmap(
                page, (page.width * scale).toInt(), (page.height * scale).toInt(), true)
                .also { owned += it }
            // A fixed 240×340 sample makes the statistics cost the same whatever the photo size,
            // though it ignores aspect ratio.
            val contrastSample = Bitmap.createScaledBitmap(prepared, 240, 340, true).also { owned += it }
            var mean = 0.0
            var squares = 0.0
            var edges = 0.0
            // The one-pixel border is skipped, which keeps x + 1 in range. Edges sums only
            // horizontal neighbour differences.
            for (y in 1 until contrastSample.height - 1) {
                for (x in 1 until contrastSample.width - 1) {
                    val value = contrastSample.getPixel(x, y).gray()
                    mean += value
                    squares += value * value
                    edges += abs(value - contrastSample.getPixel(x + 1, y).gray())
                }
            }
            val pixels = (contrastSample.width - 2) * (contrastSample.height - 2)
            // Variance is computed as E[v²] − E[v]² over 238×338 = 80,444 pixels.
            val variance = squares / pixels - (mean / pixels) * (mean / pixels)
            val adequateContrast = DocumentScanProtocol.adequateContrast(
                variance, edges / pixels)
            val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
            // use closes the recognizer. Tasks.await blocks for up to 45 s, so prepare cannot run
            // on the main thread, and a timeout surfaces as that call's exception rather than
            // ImageRejected.
            recognizer.use { client ->
                val recognized = Tasks.await(
                    client.process(InputImage.fromBitmap(prepared, 0)), 45, TimeUnit.SECONDS)
                if (!DocumentScanProtocol.readableText(recognized.text)) {
                    // The message is chosen in order: low contrast first, then too little text,
                    // otherwise text without a recognisable date.
                    when {
                        !adequateContrast -> throw ImageRejected(
                            "Tekst nije dovoljno čitljiv. Poravnaj dokument, izoštri i poboljšaj svjetlo.")
                        recognized.text.length < 120 -> throw ImageRejected(
                            "Prepoznato je premalo teksta. Uslikaj cijelu stranicu bliže i bez odsjaja.")
                        else -> throw ImageRejected(
                            "Tekst je prepoznat, ali datum nije jasan. Provjeri da se vidi datum izdavanja ili važenja.")
                    }
                }
            }
            // This overwrites the original file at quality 88, then rewrites it at 72 if it
            // exceeds 2,000,000 bytes.
            file.outputStream().use { prepared.compress(Bitmap.CompressFormat.JPEG, 88, it) }
            if (file.length() > 2_000_000) file.outputStream().use {
                prepared.compress(Bitmap.CompressFormat.JPEG, 72, it)
            }
            if (file.length() > 2_000_000) throw ImageRejected(
                "Fotografija je prevelika za prijenos. Odaberi jednu stranicu po slici.")
        } finally {
            owned.forEach { if (!it.isRecycled) it.recycle() }
        }
    }

    /**
     * Luma with Rec. 601 weights, in the range 0–255.
     */
    private fun Int.gray(): Double = Color.red(this) * 0.299 +
        Color.green(this) * 0.587 + Color.blue(this) * 0.114
}
