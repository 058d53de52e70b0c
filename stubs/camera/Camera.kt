/*
 * Stand-in for CameraX's camera session and surface classes (not served under these names).
 */
package camera

import android.util.Size
import android.view.OrientationEventListener
import android.view.Surface
import camerainternal.CameraRepository
import camerainternal.ImageSource
import cameracore.FrameImage
import java.util.concurrent.Executor
import java.util.function.Consumer

class FrameData

fun interface FrameListener {
    fun onFrame(frame: FrameData)
}

interface ImageAvailableSink {
    fun send(data: Any?)
}

/** Counts the frames announced under [lock] and keeps each image it acquires. */
class ImageReaderHolder {
    @JvmField val lock = Any()
    @JvmField var count = 0
    val images = ArrayList<FrameImage>()

    fun onAcquire(reader: ImageSource) {
        reader.acquireLatestImage()?.let(images::add)
    }
}

/** The display state of a running session: its orientation listener, state listeners and rotation. */
class StreamState(@JvmField val orientationListener: OrientationEventListener) {
    @JvmField val lock = Any()
    @JvmField val listeners = ArrayList<Any>()
    @JvmField var rotation = 0
}

/** A camera's request for a surface of [size]; the surface provided is kept. */
class SurfaceRequest(@JvmField val size: Size) {
    var surface: Surface? = null
        private set

    fun provideSurface(surface: Surface, executor: Executor, resultListener: Consumer<Any?>) {
        this.surface = surface
    }
}

class CameraFactory {
    var isShutdown = false
        private set

    fun shutdown() {
        isShutdown = true
    }
}

class CameraSession(
    @JvmField val cameraFactory: CameraFactory,
    @JvmField val streamState: Lazy<StreamState>,
    @JvmField val cameraRepository: CameraRepository,
    @JvmField val executor: Executor
)
