// Stand-in for ML Kit's recognized Text: only the whole text that callers read.
package com.google.mlkit.vision.text

class Text(val text: String)
