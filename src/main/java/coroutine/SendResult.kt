/*
 * The outcome of one send: the value sent back (Unit), or a SendFailure.
 */
package coroutine

data class SendResult(val value: Any?)

data class SendFailure(val cause: Throwable?)
