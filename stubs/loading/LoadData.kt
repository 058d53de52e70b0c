/* Stand-in for media3's load event data (not served under these names). */
package loading

class LoadData(@JvmField val dataType: Int)
