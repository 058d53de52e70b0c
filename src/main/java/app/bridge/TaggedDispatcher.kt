/*
 * Routes many unrelated callback interfaces through one class, where the integer kind given at
 * construction picks the branch that runs and each branch casts the stored target to the type it
 * expects. The methods attachCompleter, create, send, onValue, onImageAvailable and accept switch on kind,
 * while the rest ignore it and assume a single target type, so pairing a kind with the wrong
 * target fails with a ClassCastException only when the callback fires. Dispatchers can build
 * further dispatchers: the kind 2 shutdown path creates a kind 13 instance whose attachCompleter hands its
 * completer to the repository, and onKeyReply expects its target to be another dispatcher.
 */
package app.bridge

import capture.ActionRunnable
import surfaces.SurfaceCallback
import extractor.StreamInfo
import extractor.TimeMapper
import preview.SurfaceConsumer
import camerautil.DebugTrace
import camerautil.Logger
import camerautil.Threading
import tasks.ImageAvailableListener
import tasks.KeyReplyHandler
import tasks.ScanTask
import tasks.SurfaceRequestHandler
import keyevent.KeyEventHandler
import camera.FrameData
import camera.FrameListener
import camera.ImageAvailableSink
import camera.ImageReaderHolder
import camera.StreamState
import camera.SurfaceRequest
import camera.CameraSession
import scanner.Camera
import scanner.CameraClosedException
import scanner.CameraHolder
import scanner.ErrorSink
import scanner.EventSink
import camerainternal.CameraLifecycle
import camerainternal.CameraRepository
import camerainternal.ImageSource
import camerainternal.RegisteredCamera
import camerainternal.ZoomControlImpl
import futures.FutureBridge
import player.BindEvent
import player.ChangeEvent
import player.PresentEvent
import player.StateCallback
import text.TextEvent
import subtitle.Chunk
import subtitle.Recorder
import subtitle.Sample
import media.SampleSink
import codec.PayloadEncoder
import callbacks.ErrorResult
import util.ObjectFactory
import util.ResultConsumer
import channel.JsonReplyHandler
import processing.SettableFuture
import processing.SurfaceOutput
import construction.InstanceSupplier
import playback.CameraEntry
import reflection.ReflectionSupport
import sensors.SensorPlugin

import android.util.Log

import androidx.core.math.MathUtils
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import androidx.concurrent.futures.CallbackToFutureAdapter.Resolver

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.gson.internal.UnsafeAllocator
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.view.TextureRegistry

import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.Executors

import org.json.JSONException
import org.json.JSONObject

/** One thread, shared by every surface request, runs the surface result listeners. */
private val surfaceExecutor = Executors.newSingleThreadExecutor()

/** Shared callback implementation; [kind] selects which behaviour runs against [target]. */
class TaggedDispatcher(@JvmField val target: Any, @JvmField val kind: Int) :
    TimeMapper, MethodCallHandler, Resolver<Void>, FrameListener, CameraLifecycle,
    ImageAvailableSink, SurfaceRequestHandler, KeyReplyHandler, ImageAvailableListener,
    ZoomSuggestionOptions.ZoomCallback, ResultConsumer<Any?>, JsonReplyHandler, InstanceSupplier<Any?>,
    ObjectFactory {

    /** The camera argument is not used; the producer becomes the target. */
    constructor(camera: Camera, producer: TextureRegistry.SurfaceProducer) : this(producer, 5)

    /**
     * Returns false only when the camera has no handle; a null camera throws from the !! instead,
     * and a missing camera control still yields true, so true does not prove the zoom ratio was
     * applied.
     */
    override fun setZoom(ratio: Float): Boolean {
        val c = target as CameraHolder
        return try {
            val camera = c.camera!!
            val zoom = ratio.toDouble()
            val handle = camera.cameraHandle ?: throw CameraClosedException()
            val control = handle.cameraControl
            if (control != null) {
                (control as ZoomControlImpl).setZoomRatio(zoom.toFloat())
            }
            true
        } catch (e: CameraClosedException) {
            false
        }
    }

    /**
     * Converts a timestamp into a frame index by scaling with timescale over one million,
     * truncating, then clamping to 0..frameCount-1; e.g. pts 2_500_000 with timescale 30 gives 75,
     * which becomes 49 when frameCount is 50, and any negative pts gives 0.
     */
    override fun toFrame(pts: Long): Long = MathUtils.clamp(pts * (target as StreamInfo).timescale / 1_000_000L, 0L, (target as StreamInfo).frameCount - 1L)
    /**
     * Each branch stores or wires the completer so the matching future can be finished later, and
     * returns a label string naming that future.
     */
    override fun attachCompleter(completer: Completer<Void>): Any {
        when (kind) {
            2 -> {
                val session = target as CameraSession
                session.cameraFactory.shutdown()
                // Stream state is only torn down if it was initialized, and that happens under its
                // own lock, so listeners are cleared and rotation reset to -1 as one step.
                if (session.streamState.isInitialized()) {
                    val state = session.streamState.value as StreamState
                    synchronized(state.lock) {
                        state.orientationListener.disable()
                        state.listeners.clear()
                        state.rotation = -1
                    }
                }
                val repo = session.cameraRepository
                // With no cameras registered, this reuses any pending deinit future or an already
                // completed null future; otherwise it creates the deinit future once and then
                // releases every camera.
                val future = synchronized(repo.lock) {
                    if (repo.cameras.isEmpty()) {
                        repo.deinitFuture ?: Futures.immediateVoidFuture()
                    } else {
                        var pending = repo.deinitFuture
                        if (pending == null) {
                            // The kind 13 dispatcher's attachCompleter stores this future's completer in
                            // repo.deinitCompleter, which lets the deinit future be completed
                            // later through the repository.
                            pending = CallbackToFutureAdapter.getFuture(TaggedDispatcher(repo, 13))
                            repo.deinitFuture = pending
                        }
                        // cameras.values is a live view of the map, so copying into
                        // releasingCameras and attaching the release listeners must happen before
                        // clear() empties it.
                        repo.releasingCameras.addAll(repo.cameras.values)
                        for (camera in repo.cameras.values as Collection<RegisteredCamera>) {
                            // Each camera's release completion runs ActionRunnable kind 26 for
                            // that camera on the shared executor.
                            camera.release().addListener(ActionRunnable(repo, 26, camera), Threading.executor())
                        }
                        repo.cameras.clear()
                        pending
                    }
                }
                // The outer completer is only passed on once repository deinit finishes, through
                // ActionRunnable kind 12 on the session executor, so shutdown waits for every
                // camera release chained above.
                future.addListener(ActionRunnable(session, 12, completer), session.executor)
                return "CameraX shutdownInternal"
            }
            13 -> {
                val d = target as CameraRepository
                // Set under the repository lock, the same lock the kind 2 branch holds while
                // creating and storing the deinit future.
                synchronized(d.lock) { d.deinitCompleter = completer }
                return "CameraRepository-deinit"
            }
            14 -> {
                // Links the target future's outcome to this completer through FutureBridge with
                // the flag false, running on the shared executor.
                FutureBridge.propagate(false, target as ListenableFuture<*>, completer, Threading.executor())
                return "nonCancellationPropagating[${target}]"
            }
            19 -> {
                (target as SettableFuture<Void>).completer = completer
                return "SettableFuture hashCode: ${target.hashCode()}"
            }
            else -> {
                (target as SurfaceOutput).closeCompleter = completer
                return "SurfaceOutputImpl close future complete"
            }
        }
    }
    /**
     * Kind 21 calls a no-argument constructor; every other kind allocates the class through
     * UnsafeAllocator without running a constructor, and every failure is rethrown as a
     * RuntimeException carrying the type in its message.
     */
    override fun create(): Any? {
        when (kind) {
            21 -> {
                val ctor = target as Constructor<*>
                return try {
                    ctor.newInstance()
                } catch (e: InstantiationException) {
                    throw RuntimeException("Failed to invoke constructor '${ReflectionSupport.describe(ctor)}' with no args", e)
                } catch (e: InvocationTargetException) {
                    // The wrapped cause is attached instead of the InvocationTargetException, so
                    // the constructor's own exception appears as the cause.
                    throw RuntimeException("Failed to invoke constructor '${ReflectionSupport.describe(ctor)}' with no args", e.cause)
                } catch (e: IllegalAccessException) {
                    ReflectionSupport.recordSupport
                    throw RuntimeException("Unexpected IllegalAccessException occurred (Gson 2.12.0). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.", e)
                }
            }
            else -> {
                val cls = target as Class<*>
                return try {
                    UnsafeAllocator.INSTANCE.newInstance(cls)
                } catch (e: Exception) {
                    throw RuntimeException(("Unable to create instance of $cls. Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem."), e)
                }
            }
        }
    }
    /**
     * Sets the callback before sizing, sizes the producer to the requested dimensions, then
     * provides its surface with the shared single-thread executor.
     */
    override fun onSurfaceRequest(request: SurfaceRequest) {
        val p = target as TextureRegistry.SurfaceProducer
        p.setCallback(SurfaceCallback(request, 29))
        val size = request.size
        p.setSize(size.width, size.height)
        val surface = p.surface
        request.provideSurface(surface, surfaceExecutor,
            SurfaceConsumer(surface, 1))
    }
    /**
     * Kind 6 forwards to an EventSink; any other kind forwards to an ErrorSink.
     */
    override fun send(data: Any?) {
        when (kind) {
            6 -> (target as EventSink).send(data)
            else -> (target as ErrorSink).send(data)
        }
    }
    /**
     * Maps the method name to one sensor stream handler; for example "setGyroscopeSamplingPeriod"
     * with argument 20000 sets the gyroscope handler's period to 20000 and replies success, while
     * an unknown name changes nothing and replies notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        val plugin = target as SensorPlugin
        val handler = when (call.method) {
            "setAccelerationSamplingPeriod" -> plugin.accelerometerStreamHandler
            "setUserAccelerometerSamplingPeriod" -> plugin.userAccelStreamHandler
            "setGyroscopeSamplingPeriod" -> plugin.gyroscopeStreamHandler
            "setMagnetometerSamplingPeriod" -> plugin.magnetometerStreamHandler
            "setBarometerSamplingPeriod" -> plugin.barometerStreamHandler
            else -> null
        }
        if (handler != null) {
            // A non-Int argument throws a ClassCastException here, before any reply is sent on
            // result.
            handler.samplingPeriod = call.arguments as Int
            val sensorManager = handler.sensorManager
            val listener = handler.sensorListener
            // Re-register so the new sampling period takes effect.
            if (listener != null) {
                sensorManager.unregisterListener(listener)
                sensorManager.registerListener(handler.sensorListener, handler.sensor, handler.samplingPeriod)
            }
        }
        if (handler != null) result.success(null) else result.notImplemented()
    }
    /**
     * Here data is the StateCallback and target is the payload, and kind chooses which callback
     * method receives that payload.
     */
    override fun onValue(data: Any?) {
        when (kind) {
            23 -> (data as StateCallback).update(target as BindEvent)
            24 -> (data as StateCallback).register(target as PresentEvent)
            25 -> (data as StateCallback).updateText(target as TextEvent)
            26 -> (data as StateCallback).update((target as CameraEntry).source.info)
            27 -> (data as StateCallback).pause(target as ChangeEvent)
            else -> (data as StateCallback).array(target as List<*>)
        }
    }
    override fun onImageAvailable(reader: ImageSource) {
        when (kind) {
            4 -> {
                val p = target as ImageReaderHolder
                // Only the counter increment is under the lock; onAcquire runs after the lock is
                // released.
                synchronized(p.lock) { p.count++ }
                p.onAcquire(reader)
            }
            else -> {
                // When no request is current, any image that was acquired is closed after logging
                // so the reader's buffer is returned, and an IllegalStateException from the reader
                // is swallowed.
                try {
                    val image = reader.acquireLatestImage()
                    Logger.info("CaptureNode", "OnImageAvailableListener: mCurrentRequest ID = null, image.isNull = ${image == null}")
                    if (image != null) { DebugTrace.mark(); Logger.warning("CaptureNode", "Discarding ImageProxy which was inadvertently acquired: $image"); image.close() }
                } catch (e: IllegalStateException) { }
            }
        }
    }
    /**
     * The scanner is closed on every completion, with no check of the task's outcome.
     */
    override fun onComplete(result: ScanTask) {
        val scanner = target as BarcodeScanner
        scanner.close()
    }
    /**
     * A null reply, a reply that is not valid JSON or one without a "handled" boolean all count as
     * not handled, and the inner dispatcher's target is told the result in every case.
     */
    override fun onKeyReply(reply: Any?) {
        val d = target as TaggedDispatcher
        var handled = false
        if (reply != null) {
            try { handled = (reply as JSONObject).getBoolean("handled") } catch (e: JSONException) { Log.e("KeyEventChannel", "Unable to unpack JSON message: $e") }
        }
        (d.target as KeyEventHandler).onKeyHandled(handled)
    }
    override fun onFrame(frame: FrameData) { (target as FrameListener).onFrame(frame) }
    /**
     * Falls back to toString() when the exception has no localized message.
     */
    override fun onFailure(exception: Exception) {
        val r = target as ErrorResult
        r.report(exception.localizedMessage ?: exception.toString())
    }
    /**
     * Kind 15 stores every encoded sample; it also emits the sample when the timeout is unset or
     * the sample's deadline is at least the timeout, e.g. timeout 5000 emits a sample with
     * deadline 6000 but only stores one with deadline 4000.
     */
    override fun accept(value: Any?) {
        when (kind) {
            15 -> {
                val recorder = target as Recorder
                val chunk = value as Sample
                val timestamp = chunk.timestamp
                val timebase = chunk.timebase
                val data = PayloadEncoder.encode(chunk.payload, timebase)
                val encoded = Chunk(timestamp, data)
                recorder.samples.add(encoded)
                val timeout = recorder.timeoutUs
                // -9223372036854775807L marks an unset timeout.
                if (timeout == -9223372036854775807L || chunk.deadline >= timeout) recorder.emit(encoded)
            }
            else -> (target as SampleSink).record(value as Sample)
        }
    }
}
