/* Playback metrics that CallbackDispatcher reports into: the pending error, frame counts and the last loaded data type. */
package dispatch

import mediacommon.PlaybackFailure

class MetricsListener {
    @JvmField var pendingError: PlaybackFailure? = null
    @JvmField var droppedFrames = 0
    @JvmField var renderedFrames = 0
    @JvmField var lastDataType = 0
}
