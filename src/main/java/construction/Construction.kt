/* Gson's UnsafeAllocator, and Gson's ObjectConstructor as InstanceSupplier. */
package construction

typealias UnsafeAllocator = com.google.gson.internal.UnsafeAllocator

interface InstanceSupplier<T> {
    fun create(): T
}
