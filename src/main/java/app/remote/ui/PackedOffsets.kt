package app.remote.ui

import androidx.compose.ui.geometry.Offset

/** The boxed Compose [Offset] as Java callers read it (Java cannot unbox the value class itself). */
object PackedOffsets {
    /** The offset's packed value: x's float bits in the high 32 bits, y's in the low 32 bits. */
    @JvmStatic
    fun packedOffset(offset: Any?): Long =
        (offset as Offset).let { (it.x.toRawBits().toLong() shl 32) or (it.y.toRawBits().toLong() and 0xFFFFFFFFL) }

    @JvmStatic
    fun offsetX(offset: Any?): Float = (offset as Offset).x

    @JvmStatic
    fun offsetY(offset: Any?): Float = (offset as Offset).y
}
