/* Stand-in for CameraX camera-pipe's frame listener (not served under these names); the dispatcher only checks that one is set. */
package framing

interface FrameListener
