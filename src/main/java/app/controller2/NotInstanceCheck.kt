/*
 * Predicate that holds for any Element that is not a Credential.
 */
package app.controller2

import kotlin.jvm.internal.Lambda

internal object NotInstanceCheck : Lambda<Boolean>(1), (Element) -> Boolean {
  override fun invoke(it: Element): Boolean {
    return it !is Credential
  }
}
