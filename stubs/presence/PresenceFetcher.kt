/*
 * Stand-in for the camera pipe's camera presence fetcher (not served under these names): the ids of the
 * cameras that the CameraManager lists, fetched on [scope].
 */
package presence

import android.hardware.camera2.CameraManager
import kotlinx.coroutines.CoroutineScope

class PresenceFetcher(@JvmField val scope: CoroutineScope, private val cameraManager: CameraManager) {
    fun fetch(): List<String> = cameraManager.cameraIdList.toList()
}
