/*
 * Joins two PlanTier values into one: fold visits first's elements before second's, all needs both
 * parts to pass, and equality and hash depend on both parts in order.
 */
package app.controller2

class Chain(val first: PlanTier, val second: PlanTier) : PlanTier {
  override fun <R> fold(initial: R, operation: (R, Element) -> R): R {
    val b = first.fold(initial, operation)
    return second.fold(b, operation)
  }

  override fun all(predicate: (Element) -> Boolean): Boolean {
    return first.all(predicate) && second.all(predicate)
  }

  override fun toString(): String =
    "[" + fold("", JoinAppender) + "]"

  override fun equals(other: Any?): Boolean {
    return other is Chain && first == other.first && second == other.second
  }

  override fun hashCode(): Int {
    return first.hashCode() + 31 * second.hashCode()
  }
}
