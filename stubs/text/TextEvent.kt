/* Stand-in for media3's text output event (not served here). */
package text

class TextEvent
