/*
 * Stand-in for the Flutter engine's texture registry (not served here): a surface producer draws
 * into a SurfaceTexture of the size it is given.
 */
package io.flutter.view

import android.graphics.SurfaceTexture
import android.view.Surface

interface TextureRegistry {
    class SurfaceProducer {
        interface Callback

        private val texture = SurfaceTexture(0)
        private var callback: Callback? = null
        val surface = Surface(texture)
        var width = 0
            private set
        var height = 0
            private set

        fun setCallback(callback: Callback?) {
            this.callback = callback
        }

        fun setSize(width: Int, height: Int) {
            texture.setDefaultBufferSize(width, height)
            this.width = width
            this.height = height
        }
    }
}
