/* Stand-in for media3's timed payload consumer (not served under these names). */
package mediacontainer

import mediautil.ParsableBytes

interface TimedDataConsumer {
    fun dispatchTimed(time: Long, task: ParsableBytes)
}
