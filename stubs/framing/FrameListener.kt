/* Stand-in for CameraX camera-pipe's frame listener (not served here); the dispatcher only checks that one is set. */
package framing

interface FrameListener
