/* Stand-in for media3's decoder counters (not served under these names). */
package decoding

class DecoderStats(@JvmField val droppedCount: Int, @JvmField val renderedCount: Int)
