/*
 * Stand-in for media3's player events and state listener (not served under these names); the listener is the
 * caller's.
 */
package player

import text.TextEvent

class BindEvent

class ChangeEvent

class PresentEvent

interface StateCallback {
    fun update(event: BindEvent)
    fun register(event: PresentEvent)
    fun updateText(event: TextEvent)
    fun pause(event: ChangeEvent)
    fun array(values: List<*>)
}
