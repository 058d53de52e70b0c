/* Stand-in for media3's cue encoder (not served under these names): a payload and its timebase as UTF-8 JSON. */
package codec

import org.json.JSONObject

object PayloadEncoder {
    @JvmStatic
    fun encode(payload: String, timebase: Long): ByteArray =
        JSONObject().put("payload", payload).put("timebase", timebase).toString().toByteArray()
}
