/* Stand-in for the Flutter CameraX plug-in's surface result listener (not served under these names): once the camera is done with the surface, it is released. */
package preview

import android.view.Surface
import java.util.function.Consumer

class SurfaceConsumer(private val surface: Surface, kind: Int) : Consumer<Any?> {
    override fun accept(result: Any?) = surface.release()
}
