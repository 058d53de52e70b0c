/* Stand-in for media3's playback exception (not served under these names). */
package mediacommon

class PlaybackFailure(message: String?) : Exception(message)
