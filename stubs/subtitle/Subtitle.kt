/*
 * Stand-in for media3's subtitle samples and recorder (not served under these names): a recorder keeps every
 * encoded chunk and emits some to its output.
 */
package subtitle

class Sample(
    @JvmField val timestamp: Long,
    @JvmField val timebase: Long,
    @JvmField val payload: String,
    @JvmField val deadline: Long
)

class Chunk(@JvmField val timestamp: Long, @JvmField val data: ByteArray)

/** [timeoutUs] is C.TIME_UNSET (-9223372036854775807) when no timeout is set. */
class Recorder(@JvmField val timeoutUs: Long, private val output: (Chunk) -> Unit) {
    @JvmField val samples = ArrayList<Chunk>()

    fun emit(chunk: Chunk) = output(chunk)
}
