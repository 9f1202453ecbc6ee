package app.core.types

@JvmInline value class UInt@PublishedApi internal constructor(@PublishedApi internal val data: Int) : Comparable<UInt> {

    override fun compareTo(other: UInt): Int {
        // Flipping the sign bit orders unsigned values like signed ones.
        return (data xor Int.MIN_VALUE).compareTo(other.data xor Int.MIN_VALUE)
    }

    /**
     * Widening to Long before masking gives 0..4294967295; stored -1 prints 4294967295.
     */
    override fun toString(): String = (data.toLong() and 0xFFFFFFFFL).toString()
}
