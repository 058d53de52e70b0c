/*
 * Stand-in for CameraX camera-pipe's frame ring buffer and pipe callbacks (not served under these names).
 */
package camerapipe

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import cameracore.FrameImage
import framing.FrameListener
import java.util.ArrayDeque
import java.util.concurrent.CancellationException

/** Holds captured frames newest first, under [lock]; removeOldest takes the frame at the back. */
class FrameRingBuffer(@JvmField var listener: FrameListener?) {
    @JvmField val lock = Any()
    @JvmField val images = ArrayDeque<FrameImage>()

    fun removeOldest(): FrameImage? = images.pollLast()
}

/**
 * Finishes the completer held as target when a task completes: with Unit on success, cancelled
 * on a CancellationException, otherwise with the failure. Kind 15 is the only kind in use.
 */
class PipeCallback(private val target: Any?, kind: Int) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        handle(cause)
    }

    fun handle(value: Any?): Any? {
        @Suppress("UNCHECKED_CAST")
        val completer = target as Completer<Any?>
        when (value) {
            null -> completer.set(Unit)
            is CancellationException -> completer.setCancelled()
            else -> completer.setException(value as Throwable)
        }
        return null
    }
}

/** Hands each value to the function that the pipe was built with. */
class PipeFunction(private val function: (Any?) -> Any?) {
    fun handle(value: Any?): Any? = function(value)
}
