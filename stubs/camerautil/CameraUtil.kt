/*
 * Stand-in for CameraX's utilities (not served here): logging, a trace mark, the shared executor
 * and futures made from a CompleterResolver.
 */
package camerautil

import android.util.Log
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import futureadapter.Completer
import futureadapter.CompleterResolver
import java.util.concurrent.Executor

object DebugTrace {
    /** Logs the caller's stack at debug level. */
    @JvmStatic
    fun mark() {
        Log.d("DebugTrace", "mark", Throwable())
    }
}

object FutureUtil {
    /** A new future whose completer the resolver gets; an exception from the resolver fails the future. */
    @JvmStatic
    fun getFuture(resolver: CompleterResolver): ListenableFuture<Void?> {
        val completer = Completer<Void>()
        try {
            resolver.resolve(completer)
        } catch (e: Exception) {
            completer.setException(e)
        }
        return completer.future
    }
}

object Logger {
    @JvmStatic
    fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    @JvmStatic
    fun warning(tag: String, message: String) {
        Log.w(tag, message)
    }
}

object Threading {
    @JvmStatic
    fun executor(): Executor = MoreExecutors.directExecutor()
}
