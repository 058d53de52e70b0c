/* Stand-in for CameraX's processing futures (not served under these names): each keeps the completer that finishes it. */
package processing

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer

class SettableFuture<V> {
    @JvmField var completer: Completer<V>? = null
}

class SurfaceOutput {
    @JvmField var closeCompleter: Completer<Void>? = null
}
