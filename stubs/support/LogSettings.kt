/*
 * Stand-in for CameraX camera-pipe's log settings (not served under these names): error logging follows
 * android.util.Log's level for the tag CXCP.
 */
package support

import android.util.Log

object LogSettings {
    @JvmStatic
    fun isErrorEnabled(): Boolean = Log.isLoggable("CXCP", Log.ERROR)
}
