/* Stand-in for ML Kit's barcode scanner and zoom suggestion callback (not served here). */
package com.google.mlkit.vision.barcode

import java.io.Closeable

class BarcodeScanner : Closeable {
    var isClosed = false
        private set

    override fun close() {
        isClosed = true
    }
}

class ZoomSuggestionOptions {
    interface ZoomCallback {
        fun setZoom(ratio: Float): Boolean
    }
}
