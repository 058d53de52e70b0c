/*
 * Stand-in for CameraX's utilities (not served under these names): logging, a trace mark and the shared executor.
 */
package camerautil

import android.util.Log
import com.google.common.util.concurrent.MoreExecutors
import java.util.concurrent.Executor

object DebugTrace {
    /** Logs the caller's stack at debug level. */
    @JvmStatic
    fun mark() {
        Log.d("DebugTrace", "mark", Throwable())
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
