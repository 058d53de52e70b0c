/* Stand-in for the Flutter engine's JSON message reply (not served here). */
package channel

interface JsonReplyHandler {
    fun onValue(data: Any?)
}
