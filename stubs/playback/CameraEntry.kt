/* Stand-in for media3's playback entry (not served under these names): the source it plays and that source's info. */
package playback

import player.BindEvent

class CameraEntry(@JvmField val source: Source) {
    class Source(@JvmField val info: BindEvent)
}
