/*
 * Launching tasks and watching their end, handed on to kotlinx-coroutines.
 */
package tasks

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

object TaskBuilders {
    /** Bit 1 of [defaults] stands for the default context, bit 2 for the default start. */
    @JvmStatic
    fun launch(
        scope: CoroutineScope,
        context: CoroutineContext?,
        start: CoroutineStart?,
        block: suspend CoroutineScope.() -> Unit,
        defaults: Int
    ): TaskHandle = TaskHandle(
        scope.launch(
            if (defaults and 1 != 0) EmptyCoroutineContext else context!!,
            if (defaults and 2 != 0) CoroutineStart.DEFAULT else start!!,
            block
        )
    )
}

class TaskHandle(private val job: Job) {
    fun onCompletion(handler: (Throwable?) -> Unit) = job.invokeOnCompletion(handler)
}
