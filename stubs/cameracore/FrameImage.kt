/*
 * Stand-in for CameraX's image proxy (not served under these names): one frame with its capture info; closing
 * it hands its buffer back to the reader.
 */
package cameracore

open class FrameImage(private val info: Any?) : AutoCloseable {
    var isClosed = false
        private set

    fun frameInfo(): Any? = info

    override fun close() {
        isClosed = true
    }
}
