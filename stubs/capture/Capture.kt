/*
 * Stand-in for CameraX's capture classes (not served under these names): the 3A states, the image reader and
 * its listener, and the runnables that finish a camera shutdown.
 */
package capture

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import camerainternal.CameraRepository
import cameracore.FrameImage
import java.util.ArrayDeque

enum class FocusState { INACTIVE, SCANNING, PASSIVE_FOCUSED, LOCKED_FOCUSED }

enum class ExposureState { SEARCHING, CONVERGED }

enum class WhiteBalanceState { SEARCHING, CONVERGED }

interface ImageAvailableListener {
    fun onImageAvailable(reader: FrameReader)
}

/**
 * Queues frames that the camera produced. acquireLatestImage hands out the newest, closes the
 * older ones, and throws IllegalStateException once [maxImages] are out and not yet closed.
 */
class FrameReader(private val maxImages: Int) {
    private val queued = ArrayDeque<FrameImage>()
    private val acquired = ArrayList<FrameImage>()

    fun queue(image: FrameImage) = queued.addLast(image)

    fun acquireLatestImage(): FrameImage? {
        acquired.removeAll { it.isClosed }
        check(acquired.size < maxImages) { "maxImages ($maxImages) has already been acquired" }
        val latest = queued.pollLast() ?: return null
        queued.forEach { it.close() }
        queued.clear()
        acquired.add(latest)
        return latest
    }
}

/**
 * Kind 26: the camera [arg] of the repository [target] has finished releasing; the last one to
 * finish completes the repository's deinit. Kind 12: the deinit of the session [target] is done,
 * so the completer [arg] is finished.
 */
class ActionRunnable(private val target: Any, private val kind: Int, private val arg: Any?) : Runnable {
    override fun run() {
        when (kind) {
            26 -> {
                val repo = target as CameraRepository
                synchronized(repo.lock) {
                    repo.releasingCameras.remove(arg)
                    if (repo.releasingCameras.isEmpty()) {
                        repo.deinitCompleter?.set(null)
                        repo.deinitCompleter = null
                        repo.deinitFuture = null
                    }
                }
            }
            12 -> @Suppress("UNCHECKED_CAST") (arg as Completer<Void>).set(null)
        }
    }
}
