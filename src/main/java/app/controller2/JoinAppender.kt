package app.controller2

import kotlin.jvm.internal.Lambda

/** Appends an element's text to the accumulated, comma separated text. */
internal object JoinAppender : Lambda<String>(2), (String, Element) -> String {
  override fun invoke(acc: String, elem: Element): String {
    // The first element gets no leading separator.
    return if (acc.isEmpty()) {
      elem.toString()
    } else {
      "$acc, $elem"
    }
  }
}
