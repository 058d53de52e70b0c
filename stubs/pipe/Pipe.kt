/*
 * Stand-in for the camera pipe's capture session and presence fetch, and for the web view
 * bridge's pigeon error reporting (not served under these names).
 */
package pipe

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import kotlinx.coroutines.CoroutineScope
import presence.PresenceFetcher
import webviewbridge.BridgeError
import kotlin.coroutines.Continuation
import kotlin.coroutines.cancellation.CancellationException

class FrameCaptureSession(@JvmField val ringBuffer: Any?)

/** Finishes the completer with the fetched camera presence, or with the failure. */
class PresenceFetchBlock(
    private val fetcher: PresenceFetcher,
    private val completer: Completer<Any?>?,
    continuation: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            completer?.set(fetcher.fetch())
        } catch (e: CancellationException) {
            completer?.setCancelled()
            throw e
        } catch (e: Exception) {
            completer?.setException(e)
        }
    }
}

/** Hands a failed pigeon_newInstance call on to the creation callback. */
object PigeonErrors {
    @JvmStatic
    fun reportError(error: BridgeError, typeName: String, callback: (Result<Unit>) -> Unit) =
        callback(Result.failure(error))

    @JvmStatic
    fun reportChannelError(code: String, message: String, details: String, typeName: String, callback: (Result<Unit>) -> Unit) =
        reportError(BridgeError(code, message, details), typeName, callback)
}
