/*
 * Presents a ByteArray as a read-only collection of UByte. Membership tests compare the raw signed
 * bytes, which are equal exactly when the unsigned values are equal.
 */
package app.core.types

import app.support.ArrayIterator

@JvmInline value class UByteArray@PublishedApi internal constructor(@PublishedApi internal val storage: ByteArray) : Collection<UByte> {

    override val size: Int get() = storage.size

    override operator fun iterator(): Iterator<UByte> = ArrayIterator(1, storage)

    override operator fun contains(element: UByte): Boolean {
        val cmp = element.data
        return storage.any { it == cmp }
    }

    override fun containsAll(elements: Collection<UByte>): Boolean =
        (elements as Collection<*>).all { it is UByte && storage.contains(it.data) }

    override fun isEmpty(): Boolean = this.storage.isEmpty()

    override fun toString(): String = "UByteArray(storage=${storage.contentToString()})"
}
