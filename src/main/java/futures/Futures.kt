/*
 * Future helpers handed on to Guava.
 */
package futures

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import com.google.common.util.concurrent.Futures as GuavaFutures

/** Guava's AsyncFunction, over any value. */
interface AsyncTransform {
    fun apply(value: Any?): ListenableFuture<Any?>?
}

object FutureBridge {
    /**
     * Finishes [completer] as [source] finishes, on [executor]; with [propagateCancellation],
     * cancelling the completer's future also cancels [source].
     */
    @JvmStatic
    fun propagate(propagateCancellation: Boolean, source: ListenableFuture<*>, completer: Completer<*>, executor: Executor) {
        @Suppress("UNCHECKED_CAST")
        val target = completer as Completer<Any?>
        source.addListener({
            try {
                target.set(GuavaFutures.getDone(source))
            } catch (e: ExecutionException) {
                target.setException(e.cause!!)
            } catch (e: CancellationException) {
                target.setCancelled()
            }
        }, executor)
        if (propagateCancellation) {
            target.addCancellationListener({ source.cancel(true) }, MoreExecutors.directExecutor())
        }
    }
}
