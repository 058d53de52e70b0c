/*
 * Robolectric tests for CallbackDispatcher, which pairs a target object with an int kind and, in
 * one test, uses a five-argument constructor. The first three tests feed camera frames into a
 * shared FrameRingBuffer and check which frames are kept, evicted and closed; the rest call one
 * callback each, such as attachCompleter, dispatchTimed, onError, onMessage, onRegistryInternal,
 * apply and applyVoid, and assert on the recorded result, log or reply. JUnit makes a new instance
 * per test, so buffer and reader start empty each time.
 */
package dispatch

import android.content.Context
import android.hardware.camera2.CameraManager
import android.util.Log
import androidx.concurrent.futures.CallbackToFutureAdapter
import camerainfo.CaptureResultInfo
import camerapipe.FrameRingBuffer
import camerapipe.PipeCallback
import camerapipe.PipeFunction
import cameracore.FrameImage
import capture.ExposureState
import capture.FocusState
import capture.FrameReader
import capture.WhiteBalanceState
import decoding.DecoderStats
import extraction.CaptionReader
import extraction.TrackOutput
import framing.FrameListener
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugins.camera.Camera
import io.flutter.plugins.camera.CameraOwner
import io.flutter.plugins.camera.DartMessenger
import io.flutter.plugins.camera.FlutterError
import io.flutter.plugins.camera.VoidResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import loading.LoadData
import mediacommon.PlaybackFailure
import mediautil.ParsableBytes
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import pipe.FrameCaptureSession
import presence.PresenceFetcher
import webviewbridge.BridgeError
import webviewbridge.InstanceCreation
import webviewbridge.ReferenceRemoval
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CallbackDispatcherTest {
    private val buffer = FrameRingBuffer(object : FrameListener {})
    private val reader = FrameReader(4)

    /**
     * Builds an image whose capture result carries the three given 3A states.
     */
    private fun frame(focus: FocusState, exposure: ExposureState, whiteBalance: WhiteBalanceState) =
        FrameImage(CaptureResultInfo(CaptureResultInfo.Metadata(focus, exposure, whiteBalance)))

    /**
     * Queues one image and runs one kind 0 callback, which takes it from the reader.
     */
    private fun deliver(image: FrameImage) {
        reader.queue(image)
        CallbackDispatcher(FrameCaptureSession(buffer), 0).onImageAvailable(reader)
    }

    @Test
    fun settledFramesGoToTheFrontAndTheFourthEvictsAndClosesTheOldest() {
        val frames = List(4) { frame(FocusState.LOCKED_FOCUSED, ExposureState.CONVERGED, WhiteBalanceState.CONVERGED) }
        frames.forEach(::deliver)
        // Settled frames enter at the front and the buffer holds three, so after four the oldest
        // is gone and closed while the next stays open.
        assertEquals(listOf(frames[3], frames[2], frames[1]), buffer.images.toList())
        assertTrue(frames[0].isClosed)
        assertFalse(frames[1].isClosed)
        // A callback with nothing queued leaves the buffer at three.
        CallbackDispatcher(FrameCaptureSession(buffer), 0).onImageAvailable(reader)
        assertEquals(3, buffer.images.size)
    }

    @Test
    fun framesWithout3ASettledOrWithoutInfoAreClosedAndDropped() {
        // Passive focus is accepted when exposure and white balance have converged.
        val passive = frame(FocusState.PASSIVE_FOCUSED, ExposureState.CONVERGED, WhiteBalanceState.CONVERGED)
        // Rejected: white balance searching, focus scanning, exposure searching, a result with no
        // metadata, and an image with no capture result at all.
        val rejected = listOf(
            frame(FocusState.PASSIVE_FOCUSED, ExposureState.CONVERGED, WhiteBalanceState.SEARCHING),
            frame(FocusState.SCANNING, ExposureState.CONVERGED, WhiteBalanceState.CONVERGED),
            frame(FocusState.LOCKED_FOCUSED, ExposureState.SEARCHING, WhiteBalanceState.CONVERGED),
            FrameImage(CaptureResultInfo(null)),
            FrameImage("no capture result")
        )
        (rejected + passive).forEach(::deliver)
        // Dropped frames are closed, not just skipped.
        assertTrue(rejected.all { it.isClosed })
        assertEquals(listOf(passive), buffer.images.toList())
    }

    @Test
    fun anAcquireFailureIsLoggedAndSkipsTheFrame() {
        val full = FrameReader(1)
        full.queue(frame(FocusState.LOCKED_FOCUSED, ExposureState.CONVERGED, WhiteBalanceState.CONVERGED))
        CallbackDispatcher(FrameCaptureSession(buffer), 0).onImageAvailable(full)
        full.queue(frame(FocusState.LOCKED_FOCUSED, ExposureState.CONVERGED, WhiteBalanceState.CONVERGED))
        // The first frame is still held in the buffer, so this acquire on the one-image reader
        // fails.
        CallbackDispatcher(FrameCaptureSession(buffer), 0).onImageAvailable(full)
        assertEquals(1, buffer.images.size)
        // The failure is logged at error level under CXCP and the buffer keeps its single frame.
        assertTrue(ShadowLog.getLogsForTag("CXCP").any { it.type == Log.ERROR && it.msg == "Failed to acquire latest image" })
    }

    @Test
    fun attachCompleterTiesTheCompleterToATaskOrFetchesCameraPresence() = runBlocking {
        val job = Job()
        val done = CallbackToFutureAdapter.getFuture<Any?> {
            // Kind 20 completes the completer when the Job completes, with Unit as the value.
            assertEquals("Job.asListenableFuture", CallbackDispatcher(job, 20).attachCompleter(it))
        }
        assertFalse(done.isDone)
        job.complete()
        assertEquals(Unit, done.get())

        val context = RuntimeEnvironment.getApplication()
        val cameras = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // A single shadow camera with id 0 gives the presence fetch a known answer.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        val fetcher = PresenceFetcher(CoroutineScope(Dispatchers.Default), cameras)
        val fetched = CallbackToFutureAdapter.getFuture<Any?> {
            assertEquals("FetchData for PipeCameraPresence0", CallbackDispatcher(fetcher, 0).attachCompleter(it))
        }
        // The fetch runs on Dispatchers.Default, so get waits with a bound; the completer receives
        // the list of camera ids.
        assertEquals(listOf("0"), fetched.get(5, TimeUnit.SECONDS))
    }

    @Test
    fun dispatchTimedReadsSeiForKind7AndCcDataOtherwise() {
        val triplet = byteArrayOf(0xFC.toByte(), 0x94.toByte(), 0x20)
        val ccData = byteArrayOf(0x41, 0xFF.toByte()) + triplet
        val sei = byteArrayOf(4, 13, 0xB5.toByte(), 0, 0x31, 0x47, 0x41, 0x39, 0x34, 3) + ccData + byteArrayOf(0x80.toByte())
        val output = TrackOutput()
        // Kind 7 reads its input as an SEI payload and kind 8 as bare caption data; both must
        // write the same three-byte sample at their own time.
        CallbackDispatcher(CaptionReader(arrayOf(output)), 7).dispatchTimed(1000L, ParsableBytes(sei))
        CallbackDispatcher(CaptionReader(arrayOf(output)), 8).dispatchTimed(2000L, ParsableBytes(ccData))
        assertEquals(listOf(1000L, 2000L), output.samples.map { it.first })
        output.samples.forEach { assertArrayEquals(triplet, it.second) }
    }

    @Test
    fun dReportsEachSettingsFixedErrorOrPassesTheDescriptionToDart() {
        val errors = ArrayList<FlutterError>()
        // Kinds 9 to 14 each report a fixed settings error whose code comes from the kind,
        // ignoring the passed description.
        for (kind in 9..14) CallbackDispatcher(VoidResult { errors.add(it) }, kind).onError("ignored")
        assertEquals(
            listOf("setZoomLevelFailed", "setFocusPointFailed", "setExposureOffsetFailed", "setExposureModeFailed", "setFlashModeFailed", "setExposurePointFailed"),
            errors.map { it.code }
        )
        assertEquals("Could not set flash mode.", errors[4].message)
        // The flash-mode error carries a fixed message and no details.
        assertNull(errors[4].details)

        val messenger = BinaryMessenger()
        val sent = ArrayList<Any?>()
        // The channel name ends with the camera id 7 given to DartMessenger, so only that camera's
        // messages reach this handler.
        messenger.setMessageHandler("plugins.flutter.io/camera_android/camera7", MethodCallHandler { call, _ -> sent.add(call.method to call.arguments) })
        CallbackDispatcher(CameraOwner(Camera(DartMessenger(messenger, 7))), 3).onError("camera disconnected")
        // Kind 3 forwards the description to Dart as an error method call with a description map.
        assertEquals(listOf("error" to mapOf("description" to "camera disconnected")), sent)
    }

    @Test
    fun onMessageReportsErrorListsAndChannelFailuresToTheCreationCallback() {
        val outcomes = ArrayList<Result<Unit>>()
        val creation = InstanceCreation { outcomes.add(it) }
        // Kinds 25 to 28 and 3 each add one outcome; the first is checked as a BridgeError built
        // from code, message and details.
        for (kind in listOf(25, 26, 27, 28, 3)) CallbackDispatcher(creation, kind).onMessage(listOf("code", "message", "details"))
        assertEquals(5, outcomes.size)
        val error = outcomes[0].exceptionOrNull() as BridgeError
        assertEquals(listOf("code", "message", "details"), listOf(error.code, error.message, error.details))

        outcomes.clear()
        CallbackDispatcher(creation, 26).onMessage(listOf(null))
        CallbackDispatcher(creation, 26).onMessage(emptyList<Any>())
        // A list holding only null and an empty list report nothing.
        assertTrue(outcomes.isEmpty())
        CallbackDispatcher(creation, 26).onMessage("not a list")
        val channelError = outcomes.single().exceptionOrNull() as BridgeError
        assertEquals("channel-error", channelError.code)
        // A reply that is not a list becomes a channel-error whose message ends with the called
        // pigeon method name.
        assertTrue(channelError.message!!.endsWith("Certificate.pigeon_newInstance'."))
    }

    @Test
    fun onMessageKind24LogsTheReferenceWhoseRemovalFailed() {
        CallbackDispatcher(ReferenceRemoval(42), 24).onMessage(listOf("only success"))
        // A one-element reply is not an error, so nothing is logged.
        assertTrue(ShadowLog.getLogsForTag("PigeonProxyApiRegistrar").isEmpty())
        CallbackDispatcher(ReferenceRemoval(42), 24).onMessage(listOf("code", "message", null))
        CallbackDispatcher(ReferenceRemoval(42), 24).onMessage(null)
        val logs = ShadowLog.getLogsForTag("PigeonProxyApiRegistrar")
        assertEquals(2, logs.size)
        // An error list and a null reply each log once, both naming the identifier 42.
        assertTrue(logs.all { it.msg.endsWith("identifier: 42") })
    }

    @Test
    fun onRegistryInternalSetsTheErrorAddsCountsAndRecordsTheDataType() {
        // Starting counts of 4 and 10 make the additions visible.
        val listener = MetricsListener().apply { droppedFrames = 4; renderedFrames = 10 }
        val failure = PlaybackFailure("decoder failed")
        CallbackDispatcher(failure, 0).onRegistryInternal(listener)
        // DecoderStats(2, 5) with kind 1 adds 2 dropped and 5 rendered: 4 + 2 = 6, 10 + 5 = 15.
        CallbackDispatcher(DecoderStats(2, 5), 1).onRegistryInternal(listener)
        // The five-argument constructor with LoadData(3) records 3 as the last data type.
        CallbackDispatcher(DispatchOwner(), null, LoadData(3), null, false).onRegistryInternal(listener)
        assertSame(failure, listener.pendingError)
        assertEquals(listOf(6, 15, 3), listOf(listener.droppedFrames, listener.renderedFrames, listener.lastDataType))
    }

    @Test
    fun applyAndApplyVoidHandTheValueToTheTargetsHandle() {
        val failed = CallbackToFutureAdapter.getFuture<Any?> {
            // apply hands the exception to the PipeCallback built on the completer, which finishes
            // the future; apply itself answers null.
            assertNull(CallbackDispatcher(PipeCallback(it, 15), 0).apply(IllegalStateException("failed")))
        }
        assertTrue(failed.isDone)
        val handled = ArrayList<Any?>()
        // applyVoid passes the value to the PipeFunction and answers null.
        assertNull(CallbackDispatcher(PipeFunction { handled.add(it); null }, 0).applyVoid("value"))
        assertEquals(listOf("value"), handled)
    }
}
