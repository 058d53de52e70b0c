/* Stand-in for the Flutter engine's error reply (not served here), which the engine hands in. */
package callbacks

fun interface ErrorResult {
    fun report(message: String)
}
