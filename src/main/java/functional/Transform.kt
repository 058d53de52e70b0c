/* A function that answers nothing, as Guava's Function<Any?, Void?>. */
package functional

interface Transform {
    fun applyVoid(value: Any?): Void?
}
