/*
 * Stand-in for the Flutter engine's plug-in API (io.flutter.embedding.engine.plugins), which is not
 * served here: the binding that the engine hands to a plug-in when it attaches.
 */
package io.flutter.embedding.engine.plugins

import io.flutter.plugin.common.BinaryMessenger
import android.content.Context

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger)
}
