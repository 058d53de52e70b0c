/*
 * Stand-in for the Flutter engine's method channel classes (io.flutter.plugin.common), which are not
 * served here. The messenger routes a call sent on a channel name to the handler set for that name
 * and hands the reply envelope back: [result] for success, [code, message, details] for an error,
 * null when not implemented or when no handler is set.
 */
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String?, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

fun interface BinaryReply {
    fun reply(envelope: Any?)
}

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun send(channel: String, call: MethodCall, callback: BinaryReply) {
        val handler = handlers[channel] ?: return callback.reply(null)
        handler.onMethodCall(call, Reply(callback))
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }
}

/** The reply object handed to a method call handler: each answer goes back as an envelope, and only one answer is allowed. */
private class Reply(private val callback: BinaryReply) : MethodChannel.Result {
    private var done = false

    private fun reply(envelope: Any?) {
        check(!done) { "Reply already submitted" }
        done = true
        callback.reply(envelope)
    }

    override fun success(result: Any?) = reply(listOf(result))

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
        reply(listOf(errorCode, errorMessage, errorDetails))

    override fun notImplemented() = reply(null)
}
