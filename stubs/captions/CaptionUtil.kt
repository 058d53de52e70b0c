/*
 * Stand-in for media3's CEA-608/708 caption helper (not served under these names): reads cc_data out of SEI
 * messages or on its own and writes the caption triplets to every output.
 */
package captions

import extraction.TrackOutput
import mediautil.ParsableBytes

object CaptionUtil {
    /** Walks SEI messages; an ATSC "GA94" user_data_registered_itu_t_t35 payload (type 4) holds cc_data. */
    @JvmStatic
    fun consumeSei(timeUs: Long, sei: ParsableBytes, outputs: Array<TrackOutput>) {
        while (sei.bytesLeft() > 1) {
            val type = readSize(sei)
            val size = readSize(sei)
            if (size < 0 || size > sei.bytesLeft()) return
            val end = sei.position + size
            if (type == 4 && size >= 8 && sei.readUnsignedByte() == 0xB5 && sei.readUnsignedShort() == 0x31 &&
                sei.readInt() == 0x47413934 && sei.readUnsignedByte() == 3
            ) {
                consumeCcData(timeUs, sei, outputs)
            }
            sei.position = end
        }
    }

    /** cc_data: flags with process_cc_data_flag and cc_count, em_data, then cc_count triplets. */
    @JvmStatic
    fun consumeCcData(timeUs: Long, ccData: ParsableBytes, outputs: Array<TrackOutput>) {
        val flags = ccData.readUnsignedByte()
        val length = (flags and 0x1F) * 3
        if (flags and 0x40 == 0 || length + 1 > ccData.bytesLeft()) return
        ccData.readUnsignedByte()
        val triplets = ccData.readBytes(length)
        for (output in outputs) output.sampleData(timeUs, triplets)
    }

    /** A size or type coded as 0xFF bytes plus a last byte; -1 when the data runs out. */
    private fun readSize(data: ParsableBytes): Int {
        var value = 0
        while (data.bytesLeft() > 0) {
            val b = data.readUnsignedByte()
            value += b
            if (b != 0xFF) return value
        }
        return -1
    }
}
