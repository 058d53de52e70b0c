/*
 * Tests that SuspendCollector, built from a channel and a value and invoked with the running
 * scope, sends the value and answers SendResult(Unit), and that a closed channel turns the send's
 * exception into a SendFailure instead of throwing.
 */
package coroutine

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SuspendCollectorTest {
    @Test
    fun sendsTheValueAndAnswersUnit() = runBlocking {
        // Capacity 1 lets the send finish before receive runs on the same runBlocking thread.
        val channel = Channel<Any?>(1)
        assertEquals(SendResult(Unit), SuspendCollector(channel, "frame").invoke(this))
        assertEquals("frame", channel.receive())
    }

    @Test
    fun aFailingSendAnswersItsFailureInsteadOfThrowing() = runBlocking {
        val channel = Channel<Any?>(1).apply { close() }
        val result = SuspendCollector(channel, "frame").invoke(this)
        assertTrue((result.value as SendFailure).cause is ClosedSendChannelException)
    }
}
