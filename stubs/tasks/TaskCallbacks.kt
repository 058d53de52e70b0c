/*
 * Stand-in for the callback types of CameraX, the Flutter engine and ML Kit that sit in package
 * tasks (not served under these names): the image listener, the key event reply, the scan task and the
 * surface request handler.
 */
package tasks

import camera.SurfaceRequest

typealias ImageAvailableListener = capture.ImageAvailableListener

interface KeyReplyHandler {
    fun onKeyReply(reply: Any?)
}

class ScanTask

interface SurfaceRequestHandler {
    fun onSurfaceRequest(request: SurfaceRequest)
}
