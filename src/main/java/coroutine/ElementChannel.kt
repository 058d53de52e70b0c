/*
 * The channel that a SuspendCollector sends to: hands each value on to a kotlinx SendChannel.
 */
package coroutine

import kotlinx.coroutines.channels.SendChannel

class ElementChannel(private val channel: SendChannel<Any?>) {
    suspend fun send(value: Any?) = channel.send(value)
}
