/*
 * Stand-in for the Flutter camera plug-in's classes (io.flutter.plugins.camera, not served here):
 * a CameraOwner holds the camera, whose DartMessenger sends camera errors to Dart; an ErrorCallback
 * takes an error description; a VoidResult is a call's reply that takes a FlutterError of code,
 * message and details.
 */
package io.flutter.plugins.camera

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall

class CameraOwner(@JvmField val camera: Camera)

class Camera(@JvmField val dartMessenger: DartMessenger)

/** Sends camera events to Dart on the camera's own channel. */
class DartMessenger(private val messenger: BinaryMessenger, private val cameraId: Long) {
    fun sendCameraErrorEvent(description: String?) =
        messenger.send("plugins.flutter.io/camera_android/camera$cameraId", MethodCall("error", mapOf("description" to description))) {}
}

interface ErrorCallback {
    fun onError(errorDescription: String?)
}

fun interface VoidResult {
    fun error(error: FlutterError)
}

class FlutterError(@JvmField val code: String, message: String?, @JvmField val details: Any?) : RuntimeException(message)
