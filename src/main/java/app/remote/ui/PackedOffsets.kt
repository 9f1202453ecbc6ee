@file:JvmName("PackedOffsets")

package app.remote.ui

import androidx.compose.ui.geometry.Offset

// Java lambdas here receive Compose's Offset boxed and cannot unbox a value class; these read it.

/** The offset's packed form: x's float bits in the high 32 bits, y's in the low 32 bits. */
fun packedOffset(offset: Any): Long {
    val o = offset as Offset
    return (o.x.toRawBits().toLong() shl 32) or (o.y.toRawBits().toLong() and 0xffffffffL)
}

fun offsetX(offset: Any): Float = (offset as Offset).x

fun offsetY(offset: Any): Float = (offset as Offset).y
