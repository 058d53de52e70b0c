/* Stand-in for media3's load event info (not served under these names); the dispatcher only takes it in. */
package sources

class LoadInfo
