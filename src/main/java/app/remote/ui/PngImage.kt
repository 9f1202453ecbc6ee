package app.remote.ui

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

data class PngImage(
    val png: ByteArray,
    val target: RemoteInputTarget,
    val completion: CompletableDeferred<*>,
    val progress: (Any?, Any?) -> Any?,
) : ConnectionState {
    /**
     * sessionInfo, publicValue and sequence are always null here. payload and host are read from
     * target on each access.
     */
    override fun getSessionInfo(): RemoteInputTarget? = null

    override fun getPayload(): Any? = target.permit

    override fun getHost(): String? = target.inputBinding

    /**
     * The completion is exposed here as the publicPoint deferred.
     */
    override fun getPublicPoint(): Deferred<*> = completion

    override fun getPublicValue(): Deferred<*>? = null

    override fun getSequence(): AtomicInteger? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PngImage) return false

        return png == other.png &&
            target == other.target &&
            completion == other.completion &&
            progress == other.progress
    }

    override fun hashCode(): Int {
        // The hash uses the byte contents of png, not the array reference.
        var result = png.contentHashCode()
        result = 31 * result + target.hashCode()
        result = 31 * result + completion.hashCode()
        result = 31 * result + progress.hashCode()
        return result
    }

    override fun toString(): String {
        // The output lists every byte of png, so its length grows with the image.
        return "Image(png=${png.contentToString()}, " +
            "target=$target, " +
            "completion=$completion, " +
            "progress=$progress)"
    }
}
