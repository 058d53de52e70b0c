/* Gson's ObjectConstructor as InstanceSupplier. */
package construction

interface InstanceSupplier<T> {
    fun create(): T
}
