/* Stand-in for media3's load event data (not served here). */
package loading

class LoadData(@JvmField val dataType: Int)
