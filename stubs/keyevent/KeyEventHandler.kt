/* Stand-in for the Flutter engine's key event response handler (not served here), which the engine hands in. */
package keyevent

fun interface KeyEventHandler {
    fun onKeyHandled(handled: Boolean)
}
