/* Stand-in for media3's sample sink (not served under these names): it keeps the samples recorded. */
package media

import subtitle.Sample

class SampleSink {
    val samples = ArrayList<Sample>()

    fun record(sample: Sample) {
        samples.add(sample)
    }
}
