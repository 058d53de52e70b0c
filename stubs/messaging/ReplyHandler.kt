/* Stand-in for the Flutter engine's message reply (not served here). */
package messaging

interface ReplyHandler {
    fun onMessage(message: Any?)
}
