/* Stand-in for the Flutter CameraX plug-in's surface producer callback (not served under these names); it belongs to one surface request. */
package surfaces

import camera.SurfaceRequest
import io.flutter.view.TextureRegistry

class SurfaceCallback(@JvmField val request: SurfaceRequest, kind: Int) : TextureRegistry.SurfaceProducer.Callback
