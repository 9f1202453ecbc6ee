/*
 * A decoder header listener that forces software allocation and downsamples by a power of two
 * until neither side exceeds 3200 pixels, rejecting images that lack positive dimensions.
 */
package app.remote.ui

import android.graphics.ImageDecoder

class ImageSizeLimiter : ImageDecoder.OnHeaderDecodedListener {
    override fun onHeaderDecoded(decoder: ImageDecoder, info: ImageDecoder.ImageInfo, source: ImageDecoder.Source) {
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE)
        val width = info.size.width
        val height = info.size.height
        require(width > 0 && height > 0)
        val maxSize = 3200
        // Double the sample size until both sides fit within maxSize
        var sampleSize = 1
        // Uses integer division: a 5000×3000 image stops at sampleSize 2, which gives 2500×1500.
        while (width / sampleSize > maxSize || height / sampleSize > maxSize) {
            sampleSize *= 2
        }
        decoder.setTargetSampleSize(sampleSize)
    }
}
