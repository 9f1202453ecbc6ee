package S4

import A0.O_2

/**
 * Mutable list view over [delegate]; every index is translated through n_2
 * before it reaches the delegate.
 */
class B_2<T>(@JvmField val delegate: MutableList<T>) : g_2<T>(0) {
    override fun listIterator(): MutableListIterator<T> = O_2(this, 0)

    override fun listIterator(index: Int): MutableListIterator<T> = O_2(this, index)

    override fun a(): Int = delegate.size

    override fun add(index: Int, element: T) {
        // Insertion translates through n_2.j0, while get, set and remove use n_2.i0.
        delegate.add(n_2.j0(index, this), element)
    }

    override fun c(index: Int): T = delegate.removeAt(n_2.i0(index, this))

    override fun clear() {
        // Clearing touches every element, so no index translation is needed.
        delegate.clear()
    }

    override fun get(index: Int): T = delegate[n_2.i0(index, this)]

    override fun iterator(): MutableIterator<T> = O_2(this, 0)

    override fun set(index: Int, element: T): T = delegate.set(n_2.i0(index, this), element)
}
