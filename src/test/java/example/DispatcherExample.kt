/*
 * The dispatchers' example: builds a few real targets, calls dispatcher methods on them and
 * prints what comes back. Robolectric plays the device.
 */
package example

import android.os.Looper
import app.bridge.TaggedDispatcher
import camerainfo.CaptureResultInfo
import camerainternal.RegisteredCamera
import camerainternal.ZoomControlImpl
import camerapipe.FrameRingBuffer
import cameracore.FrameImage
import capture.ExposureState
import capture.FocusState
import capture.FrameReader
import capture.WhiteBalanceState
import coroutine.SuspendCollector
import decoding.DecoderStats
import dispatch.CallbackDispatcher
import dispatch.MetricsListener
import extractor.StreamInfo
import framing.FrameListener
import handler.MainHandler
import io.flutter.plugins.camera.VoidResult
import keyevent.KeyEventHandler
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pipe.FrameCaptureSession
import scanner.Camera
import scanner.CameraHolder
import subtitle.Recorder
import subtitle.Sample

@RunWith(RobolectricTestRunner::class)
class DispatcherExample {
    @Test
    fun run() {
        val zoom = ZoomControlImpl()
        // String concatenation runs left to right, so the ratio, which starts at 1, is read after
        // setZoom has run.
        println("setZoom(2.0) -> " + TaggedDispatcher(CameraHolder(Camera(RegisteredCamera(zoom))), 0).setZoom(2f) + ", ratio " + zoom.zoomRatio)
        // StreamInfo carries timescale 30 and a frame count of 50.
        println("toFrame(2500000) at 30/s of 50 frames -> " + TaggedDispatcher(StreamInfo(30, 50), 0).toFrame(2_500_000))
        // One TaggedDispatcher wraps another around the KeyEventHandler, which prints each value
        // it is handed: first a JSON reply, then null.
        val keys = TaggedDispatcher(TaggedDispatcher(KeyEventHandler { println("key handled: $it") }, 0), 0)
        keys.onKeyReply(JSONObject("{\"handled\":true}"))
        keys.onKeyReply(null)
        // Both dispatchers share this one recorder, so the count printed afterwards covers both
        // samples.
        val recorder = Recorder(5000) { println("emitted chunk at ${it.timestamp}: ${String(it.data)}") }
        TaggedDispatcher(recorder, 15).accept(Sample(1, 90000, "hello", 6000))
        TaggedDispatcher(recorder, 15).accept(Sample(2, 90000, "world", 4000))
        println("recorder holds ${recorder.samples.size} chunks")

        val buffer = FrameRingBuffer(object : FrameListener {})
        // Allows four open frames, more than the two passes below can acquire.
        val reader = FrameReader(4)
        // Each pass queues a frame with locked focus and converged exposure; white balance is
        // converged on the first pass and searching on the second.
        for (settled in listOf(true, false)) {
            val whiteBalance = if (settled) WhiteBalanceState.CONVERGED else WhiteBalanceState.SEARCHING
            reader.queue(FrameImage(CaptureResultInfo(CaptureResultInfo.Metadata(FocusState.LOCKED_FOCUSED, ExposureState.CONVERGED, whiteBalance))))
            CallbackDispatcher(FrameCaptureSession(buffer), 0).onImageAvailable(reader)
            println("frame with white balance $whiteBalance -> ring buffer holds ${buffer.images.size}")
        }
        CallbackDispatcher(VoidResult { println("camera error ${it.code}: ${it.message}") }, 9).onError(null)
        val metrics = MetricsListener()
        // DecoderStats carries 2 dropped and 30 rendered frames.
        CallbackDispatcher(DecoderStats(2, 30), 1).onRegistryInternal(metrics)
        println("metrics: dropped ${metrics.droppedFrames}, rendered ${metrics.renderedFrames}")

        val handler = MainHandler.createMainHandler(Looper.getMainLooper())
        println("main handler on the main looper: " + (handler.looper == Looper.getMainLooper()))
        runBlocking {
            // Capacity 1 lets the first send finish with no receiver waiting, and invoke runs
            // before receive, so receive finds the buffered value.
            val channel = Channel<Any?>(1)
            println("send -> " + SuspendCollector(channel, "value").invoke(this) + ", received " + channel.receive())
            // After close, the second send meets a closed channel, and the print shows what invoke
            // returns then.
            channel.close()
            println("send on a closed channel -> " + SuspendCollector(channel, "value").invoke(this))
        }
    }
}
