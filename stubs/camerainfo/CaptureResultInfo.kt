/*
 * Stand-in for CameraX's camera2 capture-result info (not served under these names): the 3A states of the
 * capture that made a frame.
 */
package camerainfo

import capture.ExposureState
import capture.FocusState
import capture.WhiteBalanceState

class CaptureResultInfo(@JvmField val captureResult: Metadata?) {
    class Metadata(
        private val focus: FocusState,
        private val exposure: ExposureState,
        private val whiteBalance: WhiteBalanceState
    ) {
        fun focusState() = focus
        fun exposureState() = exposure
        fun whiteBalanceState() = whiteBalance
    }
}
