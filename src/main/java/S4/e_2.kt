/*
 * Gives read-only lists structural equality and hashing as the List contract defines them, linear
 * searches driven by iteration, and iterator, listIterator and subList views built by h_2, c_2 and
 * d_2 over this list. equals and hashCode are final, so subclasses inherit them unchanged.
 */
package S4

import A5.h_2

/**
 * Read-only list base: equality and hashing follow the List contract,
 * lookups walk the iterators.
 */
abstract class e_2<out E> : a_2<E>, List<E> {
    constructor() : super()

    constructor(i: Int) : super()

    override fun listIterator(): ListIterator<E> = c_2(this, 0)

    override fun listIterator(index: Int): ListIterator<E> = c_2(this, index)

    final override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is List<*>) return false
        if (size != other.size) return false
        // Sizes already match, so otherIterator runs out no earlier than iterator.
        val otherIterator = other.iterator()
        val iterator = iterator()
        while (iterator.hasNext()) {
            if (iterator.next() != otherIterator.next()) return false
        }
        return true
    }

    final override fun hashCode(): Int {
        var hash = 1
        for (element in this) {
            // Same formula as java.util.List.hashCode; e.g. [1, 2] gives (31*1+1)*31+2 = 994.
            hash = hash * 31 + (element?.hashCode() ?: 0)
        }
        return hash
    }

    override fun indexOf(element: @UnsafeVariance E): Int {
        var index = 0
        for (item in this) {
            if (item == element) return index
            index++
        }
        return -1
    }

    override fun iterator(): Iterator<E> = h_2(5, this)

    override fun lastIndexOf(element: @UnsafeVariance E): Int {
        val iterator = listIterator(size)
        while (iterator.hasPrevious()) {
            // previous() leaves the cursor before the matched element, so nextIndex() is its
            // index; e.g. a in [a, b, a] gives 2.
            if (iterator.previous() == element) return iterator.nextIndex()
        }
        return -1
    }

    override fun subList(fromIndex: Int, toIndex: Int): List<E> = d_2(this, fromIndex, toIndex)
}
