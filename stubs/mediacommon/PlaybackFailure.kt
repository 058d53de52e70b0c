/* Stand-in for media3's playback exception (not served here). */
package mediacommon

class PlaybackFailure(message: String?) : Exception(message)
