/*
 * Runs one send on a CoroutineScope receiver and folds its outcome into SendResult: Unit on success,
 * otherwise a SendFailure holding the caught exception.
 * A cancelled caller stops with its cancellation.
 */
package coroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Sends [value] to [flow]; a failure while sending is returned as a [SendFailure] instead of being thrown.
 * A cancelled calling coroutine stops with its cancellation instead.
 */
class SuspendCollector(private val flow: SendChannel<Any?>, private val value: Any?) : suspend (CoroutineScope) -> SendResult {
    override suspend fun invoke(receiver: CoroutineScope): SendResult {
        val result = kotlin.runCatching { flow.send(value) }
        currentCoroutineContext().ensureActive()
        return SendResult(if (result.isSuccess) Unit else SendFailure(result.exceptionOrNull()))
    }
}
