/*
 * The factory and consumer callbacks.
 */
package util

interface ObjectFactory {
    fun create(): Any?
}

interface ResultConsumer<T> {
    fun accept(value: T)
}
