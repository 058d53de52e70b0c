/*
 * Builds main-thread Handlers that post asynchronous messages where the platform allows, and on
 * first use of the object tries once to wrap such a Handler for the main looper in a
 * HandlerDispatcher.
 * The dispatcher is kept as [MainHandler.dispatcher].
 */
package handler

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainHandler {
    @Volatile
    private var choreographer: Choreographer? = null

    // The main-thread dispatcher is created eagerly; a failure while creating it is swallowed.
    @JvmField
    val dispatcher: HandlerDispatcher? =
        try {
            Result.success(HandlerDispatcher(createMainHandler(Looper.getMainLooper()), false))
        } catch (e: Throwable) {
            Result.failure<HandlerDispatcher>(e)
        }.getOrNull()

    @JvmStatic
    fun createMainHandler(looper: Looper): Handler = if (Build.VERSION.SDK_INT >= 28) {
        Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper).let { it as Handler }
    } else {
        try {
            Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                java.lang.Boolean.TYPE
            ).newInstance(looper, null, true)
        } catch (_: NoSuchMethodException) {
            Handler(looper)
        }
    }
}
