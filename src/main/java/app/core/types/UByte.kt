/*
 * Stores an unsigned byte in a signed Byte. Masking with 0xFF makes a stored -1 compare and print
 * as 255.
 */
package app.core.types

@JvmInline value class UByte@PublishedApi internal constructor(@PublishedApi internal val data: Byte) : Comparable<UByte> {

    override fun compareTo(other: UByte): Int = (data.toInt() and 0xFF).compareTo(other.data.toInt() and 0xFF)

    override fun toString(): String = (data.toInt() and 0xFF).toString()
}
