/*
 * Routes several unrelated callback interfaces through one class, where each override casts target
 * to the type its kind expects and then branches on kind. The secondary constructors fix the kind
 * and drop the owner. A kind paired with the wrong target type fails with ClassCastException only
 * when the callback fires. The branches cover buffering camera frames, completing futures, parsing
 * caption data, reporting camera and channel errors, and updating a MetricsListener.
 */
package dispatch

import camerapipe.FrameRingBuffer
import camerapipe.PipeCallback
import camerapipe.PipeFunction

import support.LogSettings

import cameracore.FrameImage

import camerainfo.CaptureResultInfo

import capture.ExposureState
import capture.FocusState
import capture.FrameReader
import capture.ImageAvailableListener
import capture.WhiteBalanceState

import mediacommon.PlaybackFailure

import mediautil.ListenerEvent
import mediautil.ParsableBytes

import mediacontainer.TimedDataConsumer

import android.util.Log

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import framing.FrameListener

import extraction.CaptionReader

import io.flutter.plugins.camera.CameraOwner
import io.flutter.plugins.camera.ErrorCallback
import io.flutter.plugins.camera.FlutterError
import io.flutter.plugins.camera.VoidResult

import java.io.IOException
import java.util.ArrayDeque

import pipe.FrameCaptureSession
import pipe.PigeonErrors
import pipe.PresenceFetchBlock

import webviewbridge.BridgeError
import webviewbridge.InstanceCreation
import webviewbridge.ReferenceRemoval

import presence.PresenceFetcher

import captions.CaptionUtil

import decoding.DecoderStats

import loading.LoadData

import sources.LoadInfo

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import androidx.concurrent.futures.CallbackToFutureAdapter.Resolver

import messaging.ReplyHandler

import com.google.common.util.concurrent.ListenableFuture

import futures.AsyncTransform

import functional.Transform

/**
 * Shared implementation of several callbacks; [kind] selects what each callback does with [target].
 */
class CallbackDispatcher(val target: Any?, val kind: Int) :
    ListenerEvent,
    AsyncTransform,
    Transform,
    TimedDataConsumer,
    ErrorCallback,
    Resolver<Any?>,
    ImageAvailableListener,
    ReplyHandler {

    /**
     * The owner argument is dropped; only target and kind are stored.
     */
    constructor(owner: DispatchOwner?, target: Any?, kind: Int) : this(target, kind)

    /**
     * The time value is not kept and kind is always 3, which every method here handles in its
     * default branch.
     */
    constructor(owner: DispatchOwner?, target: Any?, time: Long) : this(target, 3)

    /**
     * Only loadData is kept, as target with kind 2, which onRegistryInternal reads to record the
     * data type.
     */
    constructor(
        owner: DispatchOwner?,
        loadInfo: LoadInfo?,
        loadData: LoadData?,
        error: IOException?,
        wasCanceled: Boolean
    ) : this(loadData, 2)

    /**
     * Keeps only frames whose capture result shows settled 3A: focus locked or passively focused,
     * and both exposure and white balance converged. For example, PASSIVE_FOCUSED with exposure
     * CONVERGED but white balance still searching gets the frame closed and dropped.
     */
    override fun onImageAvailable(reader: FrameReader) {
        val session = target as FrameCaptureSession
        try {
            // A null image means no frame is ready, so the buffer is not touched.
            val image = reader.acquireLatestImage()
            if (image != null) {
                val pictureCaptureCallback = session.ringBuffer as FrameRingBuffer
                val info = image.frameInfo()
                // A frame without CaptureResultInfo gets null metadata and counts as unsettled in
                // the check below.
                val metadata = if (info is CaptureResultInfo) info.captureResult else null

                @Suppress("KotlinConstantConditions")
                if (metadata == null ||
                    (metadata.focusState() != FocusState.LOCKED_FOCUSED && metadata.focusState() != FocusState.PASSIVE_FOCUSED) ||
                    (metadata.exposureState() != ExposureState.CONVERGED || metadata.whiteBalanceState() != WhiteBalanceState.CONVERGED)
                ) {
                    // Fails with a NullPointerException when no listener is set.
                    pictureCaptureCallback.listener as FrameListener
                    // A rejected frame is closed here so its buffer returns to the reader.
                    image.close()
                    return
                }

                var oldImage: Any? = null
                // The size check, eviction and insert share the buffer's lock so other users of
                // the deque never see it half changed. The newest frame goes to the front. For
                // example, with three queued, removeOldest takes one out and the new frame is
                // added, leaving three.
                synchronized(pictureCaptureCallback.lock) {
                    if ((pictureCaptureCallback.images as ArrayDeque<*>).size >= 3) oldImage = pictureCaptureCallback.removeOldest()
                    @Suppress("UNCHECKED_CAST")
                    (pictureCaptureCallback.images as ArrayDeque<FrameImage>).addFirst(image)
                }

                // The evicted frame is closed outside the lock, and only when a listener is set.
                if (pictureCaptureCallback.listener != null && oldImage != null) {
                    (oldImage as FrameImage).close()
                }
            }
        } catch (e: IllegalStateException) {
            // Acquisition errors arrive as IllegalStateException and are logged under tag CXCP
            // only when error logging is enabled. The frame is then skipped.
            if (LogSettings.isErrorEnabled()) Log.e("CXCP", "Failed to acquire latest image")
        }
    }

    /**
     * Kind 20 ties the completer to the task's completion through a PipeCallback of kind 15. Any
     * other kind launches a PresenceFetchBlock on the fetcher's scope to resolve the completer.
     * Either way the return value is a fixed description string.
     */
    override fun attachCompleter(completer: Completer<Any?>): Any? {
        @Suppress("KotlinConstantConditions")
        when (kind) {
            20 -> {
                (target as Job).invokeOnCompletion(PipeCallback(completer, 15))
                return "Job.asListenableFuture"
            }
            else -> {
                val fetcher = target as PresenceFetcher
                fetcher.scope.launch(block = PresenceFetchBlock(fetcher, completer, null))
                return "FetchData for PipeCameraPresence0"
            }
        }
    }

    /**
     * Kind 7 reads the payload as SEI and any other kind reads it as CC data. Both pass the
     * timestamp and write into the same CaptionReader outputs.
     */
    override fun dispatchTimed(time: Long, task: ParsableBytes) {
        @Suppress("KotlinConstantConditions")
        when (kind) {
            7 -> CaptionUtil.consumeSei(time, task, (target as CaptionReader).outputs)
            else -> CaptionUtil.consumeCcData(time, task, (target as CaptionReader).outputs)
        }
    }

    /**
     * Kinds 9 to 14 ignore errorDescription and report a fixed code and message, with null
     * details, for the camera setting that failed. Any other kind passes errorDescription on
     * through target as CameraOwner.
     */
    override fun onError(errorDescription: String?) {
        @Suppress("KotlinConstantConditions")
        when (kind) {
            9 -> (target as VoidResult).error(FlutterError("setZoomLevelFailed", "Could not set zoom level.", null))
            10 -> (target as VoidResult).error(FlutterError("setFocusPointFailed", "Could not set focus point.", null))
            11 -> (target as VoidResult).error(FlutterError("setExposureOffsetFailed", "Could not set exposure offset.", null))
            12 -> (target as VoidResult).error(FlutterError("setExposureModeFailed", "Could not set exposure mode.", null))
            13 -> (target as VoidResult).error(FlutterError("setFlashModeFailed", "Could not set flash mode.", null))
            14 -> (target as VoidResult).error(FlutterError("setExposurePointFailed", "Could not set exposure point.", null))
            else -> (target as CameraOwner).camera.dartMessenger.sendCameraErrorEvent(errorDescription)
        }
    }

    /**
     * message is a channel reply. A list of more than one element is an error reply read as code,
     * message and details. Any non-list reply means the channel could not be reached. A list with
     * one element or none is taken as success, and nothing happens.
     */
    override fun onMessage(message: Any?) {
        @Suppress("KotlinConstantConditions")
        when (kind) {
            // Kind 24 reports failure only by logging the identifier of the reference whose
            // removal failed.
            24 -> {
                val identifier = (target as ReferenceRemoval).identifier
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val errorMessage = message[1] as String
                        val details = message[2] as String?
                        Result.failure<Unit>(BridgeError(code, errorMessage, details))
                        Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $identifier")
                    }
                } else {
                    Result.failure<Unit>(BridgeError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference'.", ""))
                    Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $identifier")
                }
            }
            // Kinds 25 to 28 and the default branch differ only in the type name and the
            // pigeon_newInstance channel. Their errors go through PigeonErrors to the creation
            // callback.
            25 -> {
                val callback = (target as InstanceCreation).callback
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val errorMessage = message[1] as String
                        val details = message[2] as String?
                        PigeonErrors.reportError(BridgeError(code, errorMessage, details), "AndroidMessage", callback)
                    }
                } else {
                    PigeonErrors.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.AndroidMessage.pigeon_newInstance'.", "", "AndroidMessage", callback)
                }
            }
            26 -> {
                val callback = (target as InstanceCreation).callback
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val errorMessage = message[1] as String
                        val details = message[2] as String?
                        PigeonErrors.reportError(BridgeError(code, errorMessage, details), "Certificate", callback)
                    }
                } else {
                    PigeonErrors.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.Certificate.pigeon_newInstance'.", "", "Certificate", callback)
                }
            }
            27 -> {
                val callback = (target as InstanceCreation).callback
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val errorMessage = message[1] as String
                        val details = message[2] as String?
                        PigeonErrors.reportError(BridgeError(code, errorMessage, details), "ClientCertRequest", callback)
                    }
                } else {
                    PigeonErrors.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.ClientCertRequest.pigeon_newInstance'.", "", "ClientCertRequest", callback)
                }
            }
            28 -> {
                val callback = (target as InstanceCreation).callback
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val errorMessage = message[1] as String
                        val details = message[2] as String?
                        PigeonErrors.reportError(BridgeError(code, errorMessage, details), "ConsoleMessage", callback)
                    }
                } else {
                    PigeonErrors.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.ConsoleMessage.pigeon_newInstance'.", "", "ConsoleMessage", callback)
                }
            }
            else -> {
                // Any kind not listed above is handled as CookieManager.
                val callback = (target as InstanceCreation).callback
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code = message[0] as String
                        val errorMessage = message[1] as String
                        val details = message[2] as String?
                        PigeonErrors.reportError(BridgeError(code, errorMessage, details), "CookieManager", callback)
                    }
                } else {
                    PigeonErrors.reportChannelError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.CookieManager.pigeon_newInstance'.", "", "CookieManager", callback)
                }
            }
        }
    }

    /**
     * value must be a MetricsListener for every kind, or the cast throws. Kind 1 adds counts:
     * droppedFrames of 4 plus a droppedCount of 2 gives 6, and rendered frames add the same way.
     */
    override fun onRegistryInternal(value: Any?) {
        @Suppress("KotlinConstantConditions")
        when (kind) {
            // Kind 0 replaces any earlier pending error with this failure.
            0 -> {
                val failure = target as PlaybackFailure
                (value as MetricsListener).pendingError = failure
            }
            1 -> {
                val stats = target as DecoderStats
                val listener = value as MetricsListener
                listener.droppedFrames += stats.droppedCount
                listener.renderedFrames += stats.renderedCount
            }
            2 -> {
                val loadData = target as LoadData
                val listener = value as MetricsListener
                listener.lastDataType = loadData.dataType
            }
            // Only requires the listener to be present.
            else -> value as MetricsListener
        }
    }

    /**
     * Both transforms forward value to the target's handle and cast the result. apply needs a
     * PipeCallback target and applyVoid needs a PipeFunction target.
     */
    override fun apply(value: Any?): ListenableFuture<Any?>? = (target as PipeCallback).handle(value) as ListenableFuture<Any?>?

    override fun applyVoid(value: Any?): Void? = (target as PipeFunction).handle(value) as Void?
}
