/* Stand-in for the Flutter engine's channel types (not served here): the stand-in engine's method channel types, and a JSON message reply. */
package channel

typealias ChannelResult = Z5.Result
typealias MethodCall = Z5.MethodCall
typealias MethodCallHandler = Z5.MethodCallHandler

interface JsonReplyHandler {
    fun onValue(data: Any?)
}
