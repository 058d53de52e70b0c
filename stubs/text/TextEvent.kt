/* Stand-in for media3's text output event (not served under these names). */
package text

class TextEvent
