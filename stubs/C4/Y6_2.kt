/* Stand-in for AndroidX core's ContextCompat.checkSelfPermission (not served here). */
package C4

import android.content.Context
import android.os.Process

object Y6_2 {
    @JvmStatic
    fun a(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())
}
