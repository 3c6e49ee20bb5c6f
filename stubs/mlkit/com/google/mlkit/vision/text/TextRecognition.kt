// Stand-in for ML Kit's text recognition: hands the image to Debian's tesseract-ocr, which does the
// OCR here, and completes a play-services Task with its text.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.Closeable
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executors

object TextRecognition {
    /**
     * The options argument is ignored in this stub, whereas ML Kit uses it to choose which
     * recognizer the client runs.
     */
    @JvmStatic
    fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}

class TextRecognizer internal constructor() : Closeable {
    private val executor = Executors.newSingleThreadExecutor()

    fun process(image: InputImage): Task<Text> = Tasks.call(executor, Callable {
        val file = File.createTempFile("ocr", ".png")
        try {
            file.outputStream().use { image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val process = ProcessBuilder("tesseract", file.path, "stdout").redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val text = process.inputStream.bufferedReader().use { it.readText() }
            check(process.waitFor() == 0) { "tesseract failed" }
            Text(text.trim())
        } finally {
            file.delete()
        }
    })

    override fun close() = executor.shutdown()
}
