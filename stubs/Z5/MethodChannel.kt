/*
 * Stand-in for the Flutter engine's method channel classes (io.flutter.plugin.common), which are not
 * served here. The messenger routes a call sent on a channel name to the handler set for that name
 * and hands the reply envelope back: [result] for success, [code, message, details] for an error,
 * null when not implemented or when no handler is set.
 */
package Z5

import Y5.s_2

class MethodCall(@JvmField val method: String?, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

interface Result {
    fun success(result: Any?)
    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    fun notImplemented()
}

fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
}

fun interface BinaryReply {
    fun reply(envelope: Any?)
}

class BinaryMessenger {
    private val handlers = HashMap<String, MethodCallHandler>()

    fun setMessageHandler(channel: String, handler: MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun send(channel: String, call: MethodCall, callback: BinaryReply) {
        val handler = handlers[channel] ?: return callback.reply(null)
        handler.onMethodCall(call, s_2(callback))
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)
}
