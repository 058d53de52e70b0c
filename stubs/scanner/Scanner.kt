/*
 * Stand-in for the Flutter barcode scanner plug-in's camera and sinks (not served here): a camera
 * has a handle while open, and the sinks are the engine's event stream ends.
 */
package scanner

import camerainternal.RegisteredCamera

class Camera(@JvmField var cameraHandle: RegisteredCamera?)

class CameraClosedException : Exception()

class CameraHolder(@JvmField val camera: Camera?)

fun interface ErrorSink {
    fun send(data: Any?)
}

fun interface EventSink {
    fun send(data: Any?)
}
