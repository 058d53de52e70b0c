/* Stand-in for media3's extractor stream info (not served under these names): its timescale and frame count. */
package extractor

class StreamInfo(@JvmField val timescale: Long, @JvmField val frameCount: Long)

interface TimeMapper {
    fun toFrame(pts: Long): Long
}
