/*
 * Stand-in for media3's caption reader and track output (not served under these names): each output keeps the
 * caption samples written to it, with their times.
 */
package extraction

class CaptionReader(@JvmField val outputs: Array<TrackOutput>)

class TrackOutput {
    val samples = ArrayList<Pair<Long, ByteArray>>()

    fun sampleData(timeUs: Long, data: ByteArray) {
        samples.add(timeUs to data)
    }
}
