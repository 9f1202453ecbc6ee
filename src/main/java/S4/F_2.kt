/*
 * Builds new insertion-ordered sets from an existing set plus extra elements, pre-sizing each
 * LinkedHashSet with a capacity from A_2.d0 and leaving the input set unchanged.
 */
package S4

abstract class F_2 : b4.b_2() {
    companion object {
        @JvmStatic
        fun j0(element: String, set: Set<String>): LinkedHashSet<String> {
            val destination = LinkedHashSet<String>(A_2.d0(set.size + 1))
            destination.addAll(set)
            destination.add(element)
            return destination
        }

        @JvmStatic
        fun <T> k0(set: Set<T>, elements: Iterable<T>): LinkedHashSet<T> {
            // Pre-size from the incoming collection when its size is known
            val elementsSize = (elements as? Collection<*>)?.size
            // A non-Collection Iterable has no known size, so the guess is twice the set size;
            // e.g. a 3-element set plus such an Iterable asks d0 for 6.
            val result = LinkedHashSet<T>(A_2.d0(if (elementsSize != null) set.size + elementsSize else set.size * 2))
            result.addAll(set)
            result.addAll(elements)
            return result
        }

        @JvmStatic
        fun <T> l0(vararg elements: T): Set<T> = elements.toSet()
    }
}
