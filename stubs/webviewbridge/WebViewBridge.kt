/*
 * Stand-in for the Flutter web view bridge's pigeon message types (not served here).
 */
package webviewbridge

class BridgeError(@JvmField val code: String, message: String?, @JvmField val details: Any?) : Throwable(message)

/** A pigeon_newInstance call in flight; its callback receives the outcome. */
class InstanceCreation(@JvmField val callback: (Result<Unit>) -> Unit)

class ReferenceRemoval(@JvmField val identifier: Long)
