/* Reflection helpers handed on to Gson's ReflectionHelper. */
package reflection

import com.google.gson.internal.reflect.ReflectionHelper
import java.lang.reflect.Constructor

object ReflectionSupport {
    /** Whether this runtime has records (Java 16 and later). */
    @JvmField
    val recordSupport = runCatching { Class.forName("java.lang.Record") }.isSuccess

    @JvmStatic
    fun describe(constructor: Constructor<*>): String = ReflectionHelper.constructorToString(constructor)
}
