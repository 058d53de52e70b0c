/*
 * Stand-in for the Flutter engine's reply object (not served here) that a method channel hands to
 * its handler: each answer goes back to the caller as an envelope, and only one answer is allowed.
 */
package Y5

import Z5.BinaryReply
import Z5.Result

class s_2(private val callback: BinaryReply) : Result {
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
