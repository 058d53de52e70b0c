/*
 * Stand-in for AndroidX concurrent-futures' CallbackToFutureAdapter (not served here), over
 * Guava: a Completer finishes the future that it holds, and a CompleterResolver is handed the
 * completer of a new future. The dispatchers name that hook resolve and startFetch; each form
 * hands on to the other, so an implementer overrides the one it uses.
 */
package futureadapter

import com.google.common.util.concurrent.SettableFuture

class Completer<T> {
    @JvmField val future: SettableFuture<T?> = SettableFuture.create()

    fun set(value: T?): Boolean = future.set(value)

    fun setException(t: Throwable): Boolean = future.setException(t)

    fun setCancelled(): Boolean = future.cancel(false)
}

interface CompleterResolver {
    @Suppress("UNCHECKED_CAST")
    fun resolve(completer: Completer<Void>): Any? = startFetch(completer as Completer<Any?>)

    @Suppress("UNCHECKED_CAST")
    fun startFetch(completer: Completer<Any?>?): Any? = resolve(completer as Completer<Void>)
}
