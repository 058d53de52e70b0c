/*
 * Robolectric tests for TaggedDispatcher, which wraps one target object and, in most tests, an int
 * kind that picks how a callback method treats that target. Each test builds a small target, wraps
 * it, calls one method such as attachCompleter, create, send, onValue or accept, and asserts on
 * the target's state, the recorded calls or the returned tag. The same method is called with
 * several kinds to show each branch, and kind 0 often takes the fallback path.
 */
package app.bridge

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Size
import android.view.OrientationEventListener
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import camera.CameraFactory
import camera.CameraSession
import camera.FrameData
import camera.FrameListener
import camera.ImageReaderHolder
import camera.StreamState
import camera.SurfaceRequest
import cameracore.FrameImage
import camerainternal.CameraRepository
import camerainternal.RegisteredCamera
import camerainternal.ZoomControlImpl
import capture.FrameReader
import com.google.common.util.concurrent.MoreExecutors
import com.google.common.util.concurrent.SettableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner
import extractor.StreamInfo
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.view.TextureRegistry
import keyevent.KeyEventHandler
import java.lang.reflect.Proxy
import media.SampleSink
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import player.BindEvent
import player.ChangeEvent
import player.PresentEvent
import player.StateCallback
import playback.CameraEntry
import processing.SurfaceOutput
import scanner.Camera
import scanner.CameraHolder
import scanner.ErrorSink
import scanner.EventSink
import sensors.SensorPlugin
import subtitle.Recorder
import subtitle.Sample
import tasks.ScanTask
import text.TextEvent

@RunWith(RobolectricTestRunner::class)
class TaggedDispatcherTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun setZoomSetsTheRatioOnAnOpenCameraOnly() {
        val control = ZoomControlImpl()
        // With a registered camera behind the holder, setZoom answers true and writes the ratio to
        // its ZoomControlImpl; with Camera(null) it answers false.
        assertTrue(TaggedDispatcher(CameraHolder(Camera(RegisteredCamera(control))), 0).setZoom(2.5f))
        assertEquals(2.5f, control.zoomRatio)
        assertFalse(TaggedDispatcher(CameraHolder(Camera(null)), 0).setZoom(2.5f))
    }

    @Test
    fun toFrameScalesTruncatesAndClampsToTheFrames() {
        // Worked case: 2_500_000 × 30 / 1_000_000 = 75, within 100 frames; against 50 frames the
        // same input clamps to 49, one below the count, and -1 lands on 0 rather than a negative
        // frame.
        assertEquals(75L, TaggedDispatcher(StreamInfo(30, 100), 0).toFrame(2_500_000))
        assertEquals(49L, TaggedDispatcher(StreamInfo(30, 50), 0).toFrame(2_500_000))
        assertEquals(0L, TaggedDispatcher(StreamInfo(30, 50), 0).toFrame(-1))
    }

    @Test
    fun attachCompleterKind2ShutsDownAndFinishesOnlyOnceEveryCameraIsReleased() {
        val orientation = object : OrientationEventListener(context) {
            override fun onOrientationChanged(orientation: Int) {}
        }
        // A nonzero rotation and one listener give the shutdown something visible to reset:
        // afterwards rotation must be -1 and no listeners remain.
        val state = StreamState(orientation).apply { listeners.add("preview"); rotation = 90 }
        val repo = CameraRepository()
        val cameras = List(2) { RegisteredCamera(null) }
        cameras.forEachIndexed { i, camera -> repo.cameras["$i"] = camera }
        // Reading value forces the Lazy before the session receives it.
        val session = CameraSession(CameraFactory(), lazy { state }.apply { value }, repo, MoreExecutors.directExecutor())
        // getFuture calls its block at once with the completer, and the block's return becomes the
        // future's tag, which kind 2 must answer as the shutdown label.
        val shutdown = CallbackToFutureAdapter.getFuture<Void> {
            assertEquals("CameraX shutdownInternal", TaggedDispatcher(session, 2).attachCompleter(it))
        }
        // Kind 2 shuts the factory down, resets the stream state and empties the repository before
        // the completer is finished.
        assertTrue(session.cameraFactory.isShutdown)
        assertEquals(listOf(-1, 0), listOf(state.rotation, state.listeners.size))
        assertTrue(repo.cameras.isEmpty())
        // Releasing one camera of two leaves the future pending, so completion waits on every
        // released future, not the first.
        cameras[0].released.set(null)
        assertFalse(shutdown.isDone)
        cameras[1].released.set(null)
        assertTrue(shutdown.isDone)
        assertNull(repo.deinitFuture)
    }

    @Test
    fun attachCompleterOtherKindsStoreOrFeedTheCompleter() {
        val repo = CameraRepository()
        lateinit var deinit: Completer<Void>
        // Only the completer is wanted, so the block stores it and returns a null tag.
        CallbackToFutureAdapter.getFuture<Void> { deinit = it; null }
        // Kind 13 keeps the completer on the repository instead of finishing it.
        assertEquals("CameraRepository-deinit", TaggedDispatcher(repo, 13).attachCompleter(deinit))
        assertSame(deinit, repo.deinitCompleter)

        val source = SettableFuture.create<Void?>()
        val linked = CallbackToFutureAdapter.getFuture<Void> {
            // Kind 14 ties the completer to source; an exceptional source still completes the
            // linked future.
            assertEquals("nonCancellationPropagating[$source]", TaggedDispatcher(source, 14).attachCompleter(it))
        }
        source.setException(IllegalStateException("failed"))
        assertTrue(linked.isDone)

        // The qualified name keeps this class apart from Guava's SettableFuture imported above.
        val settable = processing.SettableFuture<Void>()
        lateinit var stored: Completer<Void>
        CallbackToFutureAdapter.getFuture<Void> { stored = it; null }
        // Kinds 19 and 3 only store the completer, on the future and on the surface output, so
        // reusing one completer is enough to compare references.
        assertEquals("SettableFuture hashCode: ${settable.hashCode()}", TaggedDispatcher(settable, 19).attachCompleter(stored))
        assertSame(stored, settable.completer)
        val output = SurfaceOutput()
        assertEquals("SurfaceOutputImpl close future complete", TaggedDispatcher(output, 3).attachCompleter(stored))
        assertSame(stored, output.closeCompleter)
    }

    class Built {
        val made = "by constructor"
    }

    class Failing {
        init {
            throw IllegalArgumentException("no")
        }
    }

    @Test
    fun createRunsTheConstructorForKind21AndAllocatesOtherwise() {
        assertEquals("by constructor", (TaggedDispatcher(Built::class.java.getConstructor(), 21).create() as Built).made)
        try {
            TaggedDispatcher(Failing::class.java.getConstructor(), 21).create()
            fail()
        } catch (e: RuntimeException) {
            // The failure surfaces as a RuntimeException whose cause is the
            // IllegalArgumentException itself, not reflection's InvocationTargetException wrapper.
            assertTrue(e.message!!.startsWith("Failed to invoke constructor"))
            assertTrue(e.cause is IllegalArgumentException)
        }
        // Kind 0 with a Class allocates without running the constructor, so even the non-null val
        // reads back null.
        assertNull((TaggedDispatcher(Built::class.java, 0).create() as Built).made)
    }

    @Test
    fun onSurfaceRequestSizesTheProducerAndProvidesItsSurface() {
        val producer = TextureRegistry.SurfaceProducer()
        val request = SurfaceRequest(Size(640, 480))
        TaggedDispatcher(Camera(null), producer).onSurfaceRequest(request)
        // The producer takes the requested 640 by 480 size, and its surface is the one handed to
        // the request.
        assertEquals(listOf(640, 480), listOf(producer.width, producer.height))
        assertSame(producer.surface, request.surface)
    }

    @Test
    fun sendGoesToTheEventSinkForKind6AndToTheErrorSinkOtherwise() {
        val sent = ArrayList<String>()
        // Kind 6 routes to the EventSink and 7 to the ErrorSink; the list shows both calls in
        // order.
        TaggedDispatcher(EventSink { sent.add("event $it") }, 6).send(1)
        TaggedDispatcher(ErrorSink { sent.add("error $it") }, 7).send(2)
        assertEquals(listOf("event 1", "error 2"), sent)
    }

    @Test
    fun onMethodCallSetsTheSamplingPeriodAndReRegistersOrAnswersNotImplemented() {
        val sensors = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Without a gyroscope the shadow manager has no sensor to re-register the listener on.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
        val plugin = SensorPlugin(sensors)
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent?) {}
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        plugin.gyroscopeStreamHandler.sensorListener = listener
        val replies = ArrayList<Any?>()
        val messenger = BinaryMessenger()
        // The dispatcher is installed as the channel's handler, so each send arrives as a method
        // call.
        messenger.setMessageHandler("sensors", TaggedDispatcher(plugin, 0))
        messenger.send("sensors", MethodCall("setGyroscopeSamplingPeriod", 20000)) { replies.add(it) }
        messenger.send("sensors", MethodCall("setCompassSamplingPeriod", 20000)) { replies.add(it) }
        assertEquals(20000, plugin.gyroscopeStreamHandler.samplingPeriod)
        assertTrue(shadowOf(sensors).hasListener(listener, plugin.gyroscopeStreamHandler.sensor))
        // The known method replies with a list holding null; the unknown compass call replies
        // null.
        assertEquals(listOf(listOf(null), null), replies)
    }

    @Test
    fun onValueHandsThePayloadToTheStateCallbackMethodOfItsKind() {
        val calls = ArrayList<String>()
        val callback = object : StateCallback {
            override fun update(event: BindEvent) { calls.add("update") }
            override fun register(event: PresentEvent) { calls.add("register") }
            override fun updateText(event: TextEvent) { calls.add("updateText") }
            override fun pause(event: ChangeEvent) { calls.add("pause") }
            override fun array(values: List<*>) { calls.add("array $values") }
        }
        TaggedDispatcher(BindEvent(), 23).onValue(callback)
        TaggedDispatcher(PresentEvent(), 24).onValue(callback)
        TaggedDispatcher(TextEvent(), 25).onValue(callback)
        // A CameraEntry whose source is a BindEvent goes to update, like a bare BindEvent.
        TaggedDispatcher(CameraEntry(CameraEntry.Source(BindEvent())), 26).onValue(callback)
        TaggedDispatcher(ChangeEvent(), 27).onValue(callback)
        // Kind 0 with a list goes to array with the list itself.
        TaggedDispatcher(listOf(1, 2), 0).onValue(callback)
        assertEquals(listOf("update", "register", "updateText", "update", "pause", "array [1, 2]"), calls)
    }

    @Test
    fun onImageAvailableCountsForKind4AndOtherwiseClosesTheImageOrSwallowsAFailure() {
        val holder = ImageReaderHolder()
        val reader = FrameReader(1)
        val kept = FrameImage(null).also(reader::queue)
        // Kind 4 acquires the queued image into the holder and raises its count to one.
        TaggedDispatcher(holder, 4).onImageAvailable(reader)
        assertEquals(1, holder.count)
        assertEquals(listOf(kept), holder.images)

        kept.close()
        val stray = FrameImage(null).also(reader::queue)
        // Kind 0 acquires and closes whatever image the reader has.
        TaggedDispatcher(holder, 0).onImageAvailable(reader)
        assertTrue(stray.isClosed)
        // A reader built with 0 must not make the call throw.
        TaggedDispatcher(holder, 0).onImageAvailable(FrameReader(0))
    }

    @Test
    fun scannerKeyReplyFrameAndFailureCallbacksPassTheirResultOn() {
        val calls = ArrayList<String>()
        // The proxy records the name of each scanner method invoked.
        val scanner = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BarcodeScanner::class.java)) { _, method, _ ->
            calls.add(method.name)
        } as BarcodeScanner
        // Completing the scan task closes the scanner and calls nothing else on it.
        TaggedDispatcher(scanner, 0).onComplete(ScanTask())
        assertEquals(listOf("close"), calls)

        val handled = ArrayList<Boolean>()
        // Two dispatchers nested around the key handler; the outer one's onKeyReply must reach the
        // handler.
        val keys = TaggedDispatcher(TaggedDispatcher(KeyEventHandler { handled.add(it) }, 0), 0)
        listOf(JSONObject("{\"handled\":true}"), null, JSONObject("{}"), JSONObject("{\"handled\":\"yes\"}")).forEach(keys::onKeyReply)
        // Only a JSON boolean true under handled counts; a null reply, a missing key and the
        // string yes all give false.
        assertEquals(listOf(true, false, false, false), handled)

        val frames = ArrayList<FrameData>()
        val frame = FrameData()
        TaggedDispatcher(FrameListener { frames.add(it) }, 0).onFrame(frame)
        assertEquals(listOf(frame), frames)

        val reported = ArrayList<String>()
        TaggedDispatcher(callbacks.ErrorResult { reported.add(it) }, 0).onFailure(IllegalStateException("busy"))
        TaggedDispatcher(callbacks.ErrorResult { reported.add(it) }, 0).onFailure(IllegalStateException())
        // A null message falls back to the exception's toString, here its class name.
        assertEquals(listOf("busy", "java.lang.IllegalStateException"), reported)
    }

    @Test
    fun acceptKind15StoresEverySampleAndEmitsItByTheTimeoutRule() {
        val emitted = ArrayList<Long>()
        // With 5000 as its limit, a sample whose last argument is 6000 is emitted and one with
        // 4000 is not, yet both are stored.
        val recorder = Recorder(5000) { emitted.add(it.timestamp) }
        TaggedDispatcher(recorder, 15).accept(Sample(1, 90000, "late", 6000))
        TaggedDispatcher(recorder, 15).accept(Sample(2, 90000, "early", 4000))
        // The recorder built with this value emits its sample even at 0.
        val unset = Recorder(-9223372036854775807L) { emitted.add(it.timestamp) }
        TaggedDispatcher(unset, 15).accept(Sample(3, 90000, "any", 0))
        assertEquals(listOf(1L, 3L), emitted)
        assertEquals(2, recorder.samples.size)
        // Stored samples hold JSON bytes whose payload is the sample text.
        assertEquals("early", JSONObject(String(recorder.samples[1].data)).getString("payload"))

        val sink = SampleSink()
        val sample = Sample(4, 90000, "plain", 0)
        TaggedDispatcher(sink, 0).accept(sample)
        assertEquals(listOf(sample), sink.samples)
    }
}
