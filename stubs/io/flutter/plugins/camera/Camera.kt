/*
 * Stand-in for the Flutter camera plug-in's classes (io.flutter.plugins.camera, not served here):
 * c_2 holds the camera c, whose messenger h sends camera errors to Dart; r_2 takes an error
 * description; t_2 is a call's reply that takes a u_2 error of code, message and details.
 */
package io.flutter.plugins.camera

import Z5.BinaryMessenger
import Z5.MethodCall

class c_2(@JvmField val c: Camera)

class Camera(@JvmField val h: DartMessenger)

/** Sends camera events to Dart on the camera's own channel. */
class DartMessenger(private val messenger: BinaryMessenger, private val cameraId: Long) {
    fun i0(description: String?) =
        messenger.send("plugins.flutter.io/camera_android/camera$cameraId", MethodCall("error", mapOf("description" to description))) {}
}

interface r_2 {
    fun d(errorDescription: String?)
}

fun interface t_2 {
    fun f(error: u_2)
}

class u_2(@JvmField val code: String, message: String?, @JvmField val details: Any?) : RuntimeException(message)
