/*
 * Function object that trims leading and trailing whitespace, usable wherever a (String) -> String
 * is expected.
 */
package app.session

object StringTrimmer : (String) -> String {
  override fun invoke(value: String) =
    value.trim()
}
