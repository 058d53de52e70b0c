/*
 * Clamping handed on to Guava, and the factory and consumer callbacks.
 */
package util

import com.google.common.primitives.Longs

object MathUtils {
    @JvmStatic
    fun clamp(value: Long, min: Long, max: Long): Long = Longs.constrainToRange(value, min, max)
}

interface ObjectFactory {
    fun create(): Any?
}

interface ResultConsumer<T> {
    fun accept(value: T)
}
