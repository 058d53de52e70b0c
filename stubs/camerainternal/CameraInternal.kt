/*
 * Stand-in for CameraX's internal camera classes (not served under these names): the repository of registered
 * cameras, a camera and its zoom control, and the lifecycle callbacks of a scan.
 */
package camerainternal

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import tasks.ScanTask

interface CameraLifecycle {
    fun onComplete(result: ScanTask)
    fun onFailure(exception: Exception)
}

typealias ImageSource = capture.FrameReader

class CameraRepository {
    @JvmField val lock = Any()
    @JvmField val cameras = LinkedHashMap<String, RegisteredCamera>()
    @JvmField val releasingCameras = HashSet<RegisteredCamera>()
    @JvmField var deinitFuture: ListenableFuture<Void?>? = null
    @JvmField var deinitCompleter: Completer<Void>? = null
}

/** A camera whose release completes [released] once the device has closed it. */
class RegisteredCamera(@JvmField val cameraControl: ZoomControlImpl?) {
    val released: SettableFuture<Void?> = SettableFuture.create()

    fun release(): ListenableFuture<Void?> = released
}

class ZoomControlImpl {
    var zoomRatio = 1f
        private set

    fun setZoomRatio(ratio: Float) {
        zoomRatio = ratio
    }
}
